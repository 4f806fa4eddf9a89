package pt.bratevex.dif.dem.objects.parameters.types;

/**
 * A parameter with several values, kept as one comma-separated string (the channel joins a
 * request's repeated values so). A String[] stage field gets the values split.
 */
public class StringArrayParameter extends StringParameter {

}
