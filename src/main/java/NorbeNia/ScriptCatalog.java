/*
 * Holds a fixed, in-memory set of script texts for each schema and hands them out by name. A
 * static initializer fills one shared map. That map is keyed by upper-cased schema name, and each
 * value maps upper-cased script names to XML script bodies; only one schema is registered. The
 * static factories upper-case the requested schema name and return a new catalog that points at
 * that schema's inner map, or at an empty map when the name is unknown. Instance lookups also
 * upper-case the script name, so callers may use any case, but keys must be stored upper case to
 * be found.
 */
package NorbeNia;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A repository of the default scripts for this Schema
 */
public class ScriptCatalog {
  /**
   * Static registry shared by every catalog. The outer key is an upper-cased schema name. The
   * inner map goes from an upper-cased script file name, with an .RSD or .RSB suffix, to the full
   * script text. Hashtable rejects null keys and values, so a script stored here is never null.
   */
  private static Hashtable<String, Hashtable<String, String>> schemas = new Hashtable<String, Hashtable<String, String>>();
  static {
    // Collects the scripts of the one registered schema. Every key is written upper case because
    // getScript upper-cases the name it is given before the lookup, so a mixed-case key here could
    // never be found.
    Hashtable<String, String> sfdc = new Hashtable<String, String>();
    // Keys ending in .RSD describe tables: an info block lists columns as attr elements and
    // inputs, then a call or push names the operation that yields the rows. This one declares no
    // columns and only invokes a connection-test operation.
    sfdc.put("SYS_CONNECT.RSD",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\">     </rsb:info>     <rsb:call op=\"tableaucrmadoTestConnection\" /> </rsb:script>"
      );
    // Generic data table whose inner script blocks pick an operation by method: GET selects, POST
    // inserts, MERGE updates and DELETE deletes, each receiving the caller's inputs through
    // _input. The wildcard input accepts whatever columns the target table has, and Table is the
    // only required input.
    sfdc.put("SYS_DATA.RSD",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Sys_Data\" description=\"This is a system table that provides data from the specified Service-Now List. Normally you do not use this table directly. It is used when you access data from custom lists.\">         <input  name=\"*\"                  desc=\"Input varies depending on the table.\"                                                                                                                                                        />         <input  name=\"Table\"              desc=\"The name of the table.\"                                                                                                                                                    required=\"true\"   />         <input  name=\"SQL\"                desc=\"Specifies the SQL query to execute against the Service-Now servers. If this pseudo column is set from the WHERE clause it will take precedence over the original query.\"                     />         <input  name=\"ExternalIdColumn\"   desc=\"Specifies the external Id column to use if performing an Insert. If this value is specified, an upsert will be used when the insert command is called.\"                                      />     </rsb:info>     <rsb:script method=\"GET\">         <rsb:push op=\"tableaucrmadoSelect\" input=\"_input\" />     </rsb:script>     <rsb:script method=\"POST\">         <rsb:push op=\"tableaucrmadoInsert\" input=\"_input\" />     </rsb:script>     <rsb:script method=\"MERGE\">         <rsb:push op=\"tableaucrmadoUpdate\" input=\"_input\" />     </rsb:script>     <rsb:script method=\"DELETE\">         <rsb:push op=\"tableaucrmadoDelete\" input=\"_input\" />     </rsb:script> </rsb:script>"
      );
    // Index listing delegates to a core operation rather than a schema-specific one. IsUnique and
    // IsPrimary are typed boolean, while the other attributes carry no xs:type; TableName is the
    // input that selects whose indexes are listed.
    sfdc.put("SYS_INDEXES.RSD",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />    <attr name=\"TableName\"                    desc=\"The name of the table.\" />    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />    <attr name=\"Type\"                         desc=\"The type of the column.\" />    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />        <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />  </rsb:info>  <rsb:push op=\"coreListIndexes\" /></rsb:script>"
      );
    // Column metadata: rows come from a list-columns call whose nested push emits each result, and
    // TableName is the input that picks which table is described.
    sfdc.put("SYS_TABLECOLUMNS.RSD",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Sys_TableColumns\" description=\"This is a system table that lists the metadata of the table columns.\">         <attr   name=\"ColumnName\"       desc=\"The name of the column.\"                                                    />         <attr   name=\"IsKey\"            desc=\"Whether or not the column is a key.\"                    xs:type=\"boolean\"   />         <attr   name=\"SystemDataType\"   desc=\"The data type of the column.\"                                               />         <attr   name=\"IsReadOnly\"       desc=\"Whether or not the column is read-only.\"                xs:type=\"boolean\"   />         <attr   name=\"IsNullable\"       desc=\"Whether or not the column is nullable.\"                 xs:type=\"boolean\"   />         <attr   name=\"IsDBGenerated\"    desc=\"Whether or not the column will have a default value.\"   xs:type=\"string\"    />         <attr   name=\"Description\"      desc=\"The description of the column.\"                                             />         <input  name=\"TableName\"        desc=\"The name of the table to describe.\"                                         />     </rsb:info>     <rsb:call op=\"tableaucrmadoListColumns\">         <rsb:push />     </rsb:call> </rsb:script>"
      );
    // Table listing runs two calls one after the other, one for tables and one for views, and
    // pushes the results of both into the same output, so views are listed alongside tables.
    sfdc.put("SYS_TABLES.RSD",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Sys_Tables\" description=\"This is a system table that provides a list of tables.\">         <attr   name=\"Id\"            desc=\"The Id of the column.\"        />         <attr   name=\"SchemaName\"    desc=\"The name of the Schema.\"      />         <attr   name=\"CatalogName\"   desc=\"The name of the Catalogue.\"   />         <attr   name=\"TableType#\"    desc=\"Type of columns\"              />         <attr   name=\"TableName\"     desc=\"The name of the table.\"       />     </rsb:info>     <rsb:call op=\"tableaucrmadoListTables\">         <rsb:push />     </rsb:call> \t    <rsb:call op=\"tableaucrmadoListViews\">         <rsb:push />     </rsb:call> </rsb:script>"
      );
    // Keys ending in .RSB describe operations with inputs and outputs. This script and several
    // below set operationName and then make the same shared call, so that value is what tells
    // these scripts apart. The LinesTerminatedBy default is escaped twice in Java, so the stored
    // text holds a backslash-r backslash-n sequence, not real line-break characters.
    sfdc.put("CREATEMETADATAFILE.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">   <rsb:info title=\"CreateMetadataFile\" desc=\"Creates a metadata file for the specified dataset.\">     <input   name=\"Charset\"             desc=\"The charset of the table.\"                                                                                                       Default=\"UTF-8\"                                              />     <input   name=\"FieldsDelimitedBy\"   desc=\"The delimiter of the table columns.\"                                                                                             Default=\",\"                                                  />     <input   name=\"LinesTerminatedBy\"   desc=\"The delimiter of the table lines.\"                                                                                               Default=\"\\r\\n\"                                               />     <input   name=\"TableName\"           desc=\"The name of the table or view. Ex : 'Dataset_Title\"                                                                                                                         required=\"true\"   />     <input   name=\"FileName\"            desc=\"The full file path and name of the metadata file to generate. Ex : 'C:\\\\Users\\\\User\\\\Desktop\\\\SFTableauCRM\\\\DataSetTest.json'\"                                                                />     <input   name=\"FileStream\"          desc=\"An instance of an output stream where file data is written to. Only used if FileName is not set.\"                                                     streamoutput=\"true\"                     />     <output  name=\"Result\"              desc=\"Returns Success or Failure.\"                                                                                                                                                                  />     <output  name=\"FileData\"            desc=\"File data that will be outputted encoded in Base64 if the FileName and FileStream inputs are not set.\"                                                                                        />   </rsb:info>   <rsb:set attr=\"operationName\" value=\"CreateMetadataFile\" />   <rsb:call op=\"tableaucrmadoExecuteOperation\">     <rsb:push />   </rsb:call> </rsb:script>"
      );
    // Instead of naming one operation, this script presets _input.getop, _input.postop and
    // _input.deleteop to the same select, insert and delete operations that SYS_DATA.RSD uses,
    // then passes everything to a core schema-generation call.
    sfdc.put("CREATESCHEMA.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">   <rsb:info title=\"CreateSchema\" desc=\"Creates a schema file for the specified table or view.\">     <input   name=\"TableName\"    desc=\"The name of the table or view.\"                                                                                          required=\"True\"                             />     <input   name=\"FileName\"     desc=\"The full file path and name of the schema to generate. Ex : 'C:\\\\Users\\\\User\\\\Desktop\\\\SFTableauCRM\\\\DataSetTest.rsd'\"   required=\"False\"                            />     <input   name=\"FileStream\"   desc=\"An instance of an output stream where file data is written to. Only used if FileName is not set.\"                                              streamoutput=\"true\"   />     <output  name=\"Result\"       desc=\"Returns Success or Failure.\"                                                                                                                                         />     <output  name=\"FileData\"     desc=\"File data that will be outputted encoded in Base64 if the FileName and FileStream inputs are not set.\"                                                               />   </rsb:info>   <rsb:set attr=\"_input.getop\" value=\"tableaucrmadoSelect\" />   <rsb:set attr=\"_input.postop\" value=\"tableaucrmadoInsert\" />   <rsb:set attr=\"_input.deleteop\" value=\"tableaucrmadoDelete\" />   <rsb:call op=\"coreCreateSchema\">     <rsb:push />   </rsb:call> </rsb:script>"
      );
    // Status lookup for an upload job: the call's output item is named out and pushed, so what the
    // call returns is what the caller receives; JobId is required.
    sfdc.put("GETJOBSTATUS.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"GetJobStatus\" description=\"Create a dataset from a CSV file.\">         <input  name=\"JobId\"   \t\t\tdescription=\"The id of the job.\"   required=\"true\"   />         <output name=\"Status\"          xs:type=\"string\"   desc=\"Indicates the status of the job.\" />         <output name=\"StatusMessage\"   xs:type=\"string\"   desc=\"The message of the status. Empty unless something went wrong with the upload.\"                                                        />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"GetJobStatus\" />     <rsb:call op=\"tableaucrmadoExecuteOperation\" out=\"out\">         <rsb:push item=\"out\" />     </rsb:call> </rsb:script>"
      );
    // Token exchange step. Scope carries a default permission list, and the Verifier and
    // PKCEVerifier inputs are values produced by a prior GetOAuthAuthorizationURL run, so the two
    // scripts are used in that order.
    sfdc.put("GETOAUTHACCESSTOKEN.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"GetOAuthAccessToken\" description=\"Gets the OAuth access token from Tableau CRM. \">         <input  name=\"AuthMode\"            desc=\"The type of authentication mode to use. The allowed values are APP, WEB. \" />         <input  name=\"Verifier\"            desc=\"The verifier token returned by Tableau CRM after using the URL obtained with GetOAuthAuthorizationURL. Required for only the Web AuthMode.\" />         <input  name=\"Scope\"               desc=\"The scope or permissions you are requesting.\" default=\"api wave_api refresh_token offline_access\"   />         <input  name=\"CallbackUrl\"         desc=\"The URL the user will be redirected to after authorizing your application.\" />         <input  name=\"State\"               desc=\"Indicates any state which may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the TableauCRM authorization server and back. Uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\" /> \t\t<input  name=\"PKCEVerifier\"              desc=\"The PKCEVerifier returned by GetOAuthAuthorizationURL. Only required when AuthScheme=OAuthPKCE.\"                                                                                                                                                                                                                                                                                                                                                                                    />\t        <output name=\"OAuthAccessToken\"    desc=\"The authentication token returned from Tableau CRM.\" />         <output name=\"OAuthRefreshToken\"   desc=\"A token that may be used to obtain a new access token.\" />         <output name=\"ExpiresIn\"           desc=\"The remaining lifetime for the access token in seconds.\" />         <output name=\"InstanceUrl\"         desc=\"The URL of the Salesforce instance.\" />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"GetOAuthAccessToken\" />     <rsb:call op=\"tableaucrmadoExecuteOperation\" out=\"out\">         <rsb:push item=\"out\" />     </rsb:call> </rsb:script>"
      );
    // First step of the OAuth flow: it returns the URL to open and, for the PKCE scheme, a
    // PKCEVerifier that must be passed back into GetOAuthAccessToken.
    sfdc.put("GETOAUTHAUTHORIZATIONURL.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"GetOAuthAuthorizationURL\" description=\"Gets the Tableau CRM authorization URL. Access the URL returned in the output in a Web browser. This requests the access token that can be used as part of the connection string to Tableau CRM.\">         <input  name=\"CallbackUrl\"   desc=\"The URL that the data provider will return to after the user has authorized your app.\" />         <input  name=\"Scope\"         desc=\"The scope or permissions you are requesting.\"  default=\"api wave_api refresh_token offline_access\"   />         <input  name=\"State\"         desc=\"Indicates any state which may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the TableauCRM authorization server and back. Uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\"                                                         />         <output name=\"URL\"           desc=\"The URL to be entered into a Web browser to obtain the verifier token and authorize the data provider with.\"                                                                                                                                                                                                                                                                                                                                 />         <output  name=\"PKCEVerifier\"     desc=\"A random value used as input for GetOAuthAccessToken. Only provided when AuthScheme=OAuthPKCE.\"                                                                                                                                                                                                                                                                                                                                                                            />    </rsb:info>     <rsb:set attr=\"operationName\" value=\"GetOAuthAuthorizationURL\" />     <rsb:call op=\"tableaucrmadoExecuteOperation\" out=\"out\">         <rsb:push item=\"out\" />     </rsb:call> </rsb:script>"
      );
    // Unlike the other OAuth scripts, this one calls without an out item and pushes the call's own
    // results directly; its only input is the old refresh token.
    sfdc.put("REFRESHOAUTHACCESSTOKEN.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token used for authentication with Tableau CRM.\">         <input  name=\"OAuthRefreshToken\"       desc=\"The old token to be refreshed.\"                                          />         <output name=\"OAuthAccessToken\"        desc=\"The authentication token returned from Tableau CRM.\"   />         <output name=\"ExpiresIn\"               desc=\"The remaining lifetime on the access token.\"                             />         <output name=\"SalesforceInstanceUrl\"   desc=\"The instance URL being used by the app.\"                                 />     </rsb:info>     <rsb:set attr=\"operationName\" value=\"RefreshOAuthAccessToken\" />     <rsb:call op=\"tableaucrmadoExecuteOperation\">         <rsb:push />     </rsb:call> </rsb:script>"
      );
    // Upload operation. The CSV may come as a file path, as Base64 text or as a stream input.
    // Operation is limited to Overwrite, Append, Delete or Upsert, with Append as the default. The
    // call's out item becomes the result, with the job Id and a Success flag.
    sfdc.put("UPLOADCSVTODATASET.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">   <rsb:info title=\"UploadCSVToDataSet\" description=\"Create a dataset from a CSV file.\">     <input   name=\"DataSetName\"             description=\"The name of the dataset you want to create or update.\"                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                              required=\"true\"   />     <input   name=\"CSVFileLocation\"         description=\"The location of the CSV file you want to upload.\"                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                     />     <input   name=\"CSVContent\"              description=\"The Base64 encoded content of the CSV file you want to upload. If CSVFileLocation is specified you should not use this input.\"                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        />     <input   name=\"Content\"                 description=\"The CSV file content as an InputStream. Only used if CSVFileLocation and CSVContent are empty.\"                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             streaminput=\"true\"                                        />     <input   name=\"Operation\"               description=\"The operation you want to use when you're loading data into the dataset. If set to Overwrite, a dataset with the given data will be created, and replaced if it exists.If set to Append, the given data will be added to an exisiting dataset or a new dataset will be created if it does not exist. A metadata file is required for Append operations. The data and metadata for the Append operations must exactly match the dataset on which the operation is happening.\"                                                                                values=\"Overwrite, Append, Delete, Upsert\"                           default=\"Append\"                     />     <input   name=\"MetadataFilesLocation\"   description=\"The location of the metadata file. Set this to the path of the folder where your metadata files are stored, or the specific path of your file. If you specify only the folder, than your metadata files should have specific names. For example: datasetName.json.\"                                                                                                                                                                                                                                                                                                                                                                                                   />     <input   name=\"AppName\"                 description=\"The name of the app that contains the dataset. If the name is ommitted for when you're creating a dataset, the name of the user's private app is used. If the name is omitted for an existing dataset, the system resolves the app name. If the name is specified for an existing dataset, the name is required to match the name of the current app that contains the dataset.\"                                                                                                                                                                                                                                                                                      />     <input   name=\"CSVFileCharset\"          description=\"Set this to the actual charset of the CSV file you want to upload. You do not need to set this parameter if the charset is UTF-8.\"                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                    />     <output  name=\"Id\"                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                  xs:type=\"string\"    desc=\"The Id of the upload job.\"                                                                                                                                   />     <output  name=\"Success\"                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             xs:type=\"boolean\"   desc=\"Indicates if the data was upload to Salesforce.\"                                                                                                             />   </rsb:info>   <rsb:set attr=\"operationName\" value=\"UploadCSVToDataSet\" />   <rsb:call op=\"tableaucrmadoExecuteOperation\" out=\"out\">     <rsb:push item=\"out\" />   </rsb:call> </rsb:script>"
      );
    // Marked hidden through other:ishidden. It pushes a core license-install operation directly,
    // with no operationName and no schema-specific call.
    sfdc.put("SYS_ACTIVATELICENSE.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>"
      );
    // Hidden maintenance script: CacheType limits clearing to one of the listed cache kinds, and
    // Name narrows it to a single table or procedure.
    sfdc.put("SYS_CLEARMETADATACACHE.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />    <input name=\"Name\" desc=\"The table or procedure name.\"/>  </rsb:info>  <rsb:push op=\"coreClearMetadataCache\"/></rsb:script>"
      );
    // Uses the same core license-install operation as SYS_ACTIVATELICENSE.RSB; only the inputs
    // differ, a name, email and file location instead of a product key.
    sfdc.put("SYS_INSTALLTRIALLICENSE.RSB",
      "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>"
      );
// Internal table description that declares a single extension column, NextPageToken with column
// size 255. It contains no call or push, so it supplies metadata only.
sfdc.put("SYS_EXTENSIONCOLUMNS.RSD",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />  </rsb:info></rsb:script>");

    // The schema name is upper-cased on insert, just as hasSchema and forSchema upper-case their
    // argument, which keeps schema lookup case-insensitive.
    schemas.put("TableauCRM".toUpperCase(), sfdc);
  }

  /**
   * Starts empty, and forSchema replaces it only when the schema exists. A catalog for an unknown
   * schema therefore answers null for every script and returns an empty array from getScriptNames.
   */
  private Hashtable<String, String> scripts = new Hashtable<String, String>();

  /**
   * @return The script itself
   */
  public String getScript(String scriptName){
    // Null is the miss value, returned for a null or empty name and for a name absent from the
    // table.
    String script = null;
    if (scriptName == null || scriptName.length() <= 0)
      return script;

    // Upper-casing makes lookups case-insensitive; for example sys_tables.rsd becomes
    // SYS_TABLES.RSD and matches the stored key, suffix included.
    scriptName = scriptName.toUpperCase();

    // containsKey guards the get, and since the table holds no null values, a present key always
    // yields non-null text.
    if (scripts.containsKey(scriptName))
      script = scripts.get(scriptName);

    return script;
  }

  /**
   * @return True if the named script is available
   */
  public boolean hasScript(String scriptName){
    // True exactly when getScript returns text, so a null, empty or unknown name gives false
    // rather than an exception.
    return getScript(scriptName) != null;
  }

  /**
   * @return A list of all scripts
   */
  public String[] getScriptNames(){
    // Copies the current keys into an array sized from size(). The order follows Hashtable
    // enumeration, which is unspecified, so callers must not rely on it. Names come back in their
    // stored upper-case form with suffix, such as SYS_TABLES.RSD.
    Enumeration<String> keys = scripts.keys();
    String[] names = new String[scripts.size()];
    int i = 0;
    while (keys.hasMoreElements()){
      names[i++] = keys.nextElement();
    }
    return names;
  }

  /**
   * @return The default metadata configured for the TableauCRM schema
   * @throws MetadataException
   */
  public static ScriptCatalog forTableauCRM() throws MetadataException {
    // Shortcut for the one schema registered in the static block; the mixed-case name here still
    // matches because forSchema upper-cases it to the stored key.
    return forSchema("TableauCRM");
  }

  /**
   * @return True if this schema is supported
   * @param name The name of the schema
   */
  public static boolean hasSchema(String name){
    // Upper-cases the name to match the registry key. A null name throws NullPointerException from
    // toUpperCase, unlike getScript, which tolerates null.
    name = name.toUpperCase();
    return schemas.containsKey(name);
  }

  /**
   * @param name The name of the schema to lookup
   * @return The metadata for the named schema
   * @throws MetadataException
   */
  public static ScriptCatalog forSchema(String name) throws MetadataException {
    // Same upper-casing as hasSchema, so a null name throws NullPointerException here too. Nothing
    // in this body raises the declared MetadataException. An unknown schema yields an empty
    // catalog instead of an error, so call hasSchema first when a miss must be detected.
    name = name.toUpperCase();
    ScriptCatalog scripts = new ScriptCatalog();
    if (schemas.containsKey(name)){
      // Points this catalog at the static inner table rather than a copy, so every catalog built
      // for the same schema reads the same map.
      scripts.scripts = schemas.get(name);
    }
    return scripts;
  }

  /**
   * Private, so catalogs are built only through forSchema and forTableauCRM, the paths that attach
   * a schema's scripts.
   */
  private ScriptCatalog() {}
}
