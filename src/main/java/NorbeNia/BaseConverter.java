package NorbeNia;

public abstract class BaseConverter {
}
