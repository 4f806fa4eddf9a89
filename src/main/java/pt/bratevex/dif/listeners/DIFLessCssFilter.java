/*
 * Servlet filter that runs CSS resources through a project LESS preprocessor and then the wro4j
 * LESS compiler. createResource wraps each URI as a CSS resource, and getProcessorsList supplies
 * the processors to the wro4j base filter, which drives each request.
 */
package pt.bratevex.dif.listeners;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import pt.bratevex.dif.listeners.objects.DIFLessResourcePreProcessor;

import ro.isdc.wro.extensions.processor.css.LessCssProcessor;
import ro.isdc.wro.http.support.AbstractProcessorsFilter;
import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.ResourceType;
import ro.isdc.wro.model.resource.processor.ResourcePreProcessor;

/**
 * {@link DIFLessResourcePreProcessor} and {@link LessCssProcessor} applied together to CSS resources
 */
public class DIFLessCssFilter extends AbstractProcessorsFilter {
    /**
     * Built once in the constructor and shared by every request; it holds the project preprocessor
     * first, then the LESS compiler.
     */
    private final List<ResourcePreProcessor> list = new ArrayList<ResourcePreProcessor>();

    public DIFLessCssFilter() {
        list.add(new DIFLessResourcePreProcessor());
        list.add(new LessCssProcessor());
    }

    /**
     * Every URI is typed as CSS, whatever its extension.
     */
    protected Resource createResource(final String uri) {
        return Resource.create(uri, ResourceType.CSS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // Adds no behaviour; all processing happens in the base filter.
        super.doFilter(request, response, chain);
    }

    protected List<ResourcePreProcessor> getProcessorsList() {
        return list;
    }
}
