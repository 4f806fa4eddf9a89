/*
 * Generates code for fields carrying the session injection annotation by queuing, with the
 * enhancement context, a source line that assigns the field a new session built from the context's
 * session.
 */
package pt.bratevex.dif.dem.annotations.presentation;

import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.dem.DEMAnnotationLogic;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public class DDMAnnotationLogic extends DEMAnnotationLogic {

	/**
	 * @param annotationFQName
	 * @param annotationName
	 * @param isPrimary
	 */
	public DDMAnnotationLogic(String annotationFQName, String annotationName, boolean isPrimary) {

		super(annotationFQName, annotationName, isPrimary);

	}


	@Override
	public void addSourceCodeForAnnotation(IClassEnhancer classEnhancer, ClassEnhancementContext classEnhancementContext, AnnotationHolder annotation, AttributeHolder attribute) throws ResourceNotFoundException,	DIFCodeGenerationException {

		String attributeName = attribute.getName();
		String annotationName = annotation.getName();

		// Only the session injection annotation is handled, so any other annotation passed here
		// adds no code.
		if (annotationName.equals(InjectDDMSession.class.getCanonicalName())) {

			// The statement is built as source text with the field name spliced in as is, so a
			// field named "ddm" yields
			// this.ddm=pt.bratevex.dif.dataminer.session.SessionUtil.newDDMSession(getContext().getSession());.
			classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__InjectedAttributesInitMethod__", 						"this." 	+ attributeName + "=" +
					"pt.bratevex.dif.dataminer.session.SessionUtil.newDDMSession(getContext().getSession());");

		}

	}
}
