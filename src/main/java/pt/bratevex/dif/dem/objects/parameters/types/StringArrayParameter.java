package pt.bratevex.dif.dem.objects.parameters.types;

import java.util.Arrays;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.utils.common.StringUtils;

/**
 * A parameter with several values, kept as one comma-separated string (the channel joins a
 * request's repeated values so). A String[] stage field gets the values split.
 */
public class StringArrayParameter extends StringParameter {

	public List<String> getValues(IDIFContext context) {
		String value = getValueAsString(context);
		return StringUtils.isBlank(value) ? Arrays.<String> asList() : Arrays.asList(value.split(","));
	}
}
