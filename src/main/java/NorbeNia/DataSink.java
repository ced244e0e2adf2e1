/*
 * Declares the callbacks that receive output: named fields, attributes, flag arrays, values,
 * directory entries, records, summaries, byte blobs, section starts, counts and progress, plus
 * numeric status codes and messages. It is only a contract, and nothing here fixes the order of
 * calls.
 */
package NorbeNia;

public interface DataSink {
	void writeField(String name, int index, String charset);
	void setStatus(int code);
	void writeAttribute(String name, String charset);
	void writeFlags(String name, boolean[] flags);
	void writeValue(String name, String charset, String value);
	void writeEntry(String name, String directory, String charset);
	void writeRecord(String name, String charset, String startLine, String endLine, String contents, long timestamp);
	void writeSummary(String name, long timestamp, String encoding, String charset, String certificate, String message, String signature, String directory, String charset1);
	void setMessage(int code, String message);
	void writeBlob(byte[] blob, String directory, String charset, String address, boolean[] flags);
	void beginSection(String name);
	void setCount(int count);
	void writeProgress(int percent, long eta, int rate, String charset);
}
