/*
 * Preprocesses LESS stylesheets for the wro resource pipeline by expanding a placeholder import
 * into shared variables. Each occurrence of the placeholder is replaced with the template
 * "css/css_variables.less" followed by the active theme's settings as LESS, with document ids
 * turned into image URLs; content without the placeholder passes through unchanged.
 */
package pt.bratevex.dif.listeners.objects;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

import pt.bratevex.dif.features.themes.IThemeManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.Chronometer;

import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.processor.ResourcePreProcessor;

public class DIFLessResourcePreProcessor implements ResourcePreProcessor {
	
	private static final String DIF_VARIABLES_SUB_KEYWORD = "import(@DIFImportVariables)";

	public DIFLessResourcePreProcessor() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process(final Resource resource, final Reader reader, final Writer writer)
		throws IOException {
		
		Chronometer chrono = new Chronometer();
		try {
			
			// Reads the whole resource into memory, since the replacement needs the full text.
			String lessContent = IOUtils.toString(reader);
			boolean replaceVariables = lessContent.contains(DIF_VARIABLES_SUB_KEYWORD);
			
			if (replaceVariables) {
				String variables = TemplateUtils.getTemplateStreamContent("css/css_variables.less");
				variables += DIFIoCRegistry.getRegistry().getImplementation(IThemeManager.class).getConfigurationsInLESS(true);
				// String.replace substitutes every occurrence, not only the first.
				lessContent = lessContent.replace(DIF_VARIABLES_SUB_KEYWORD, variables);
			}		
			
			writer.write(lessContent);
			
			DIFLogger.getLogger().debug("Parsed \"" + resource.getUri() + "\" for DIF variables in " + chrono.getTimePassedAsFormattedString());
			
		} finally {
			// Both streams are closed here even when reading or substitution fails.
			reader.close();
			writer.close();
		}

	}
}
