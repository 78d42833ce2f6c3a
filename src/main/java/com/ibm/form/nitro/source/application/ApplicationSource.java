package com.ibm.form.nitro.source.application;

import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.nitro.service.source.ISource;
import com.ibm.form.nitro.service.source.ISourceParserFactory;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An application document read by its parser factory. toString() gives the document text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "application")
public class ApplicationSource extends ApplicationType implements ISource {

	private transient ISourceParserFactory<ApplicationSource> mParserFactory;

	private transient boolean mSchemaValid = true;

	public ISourceParserFactory<ApplicationSource> getParserFactory() {
		return mParserFactory;
	}

	/**
	 * Called by the factory that created this source.
	 *
	 * @param pSchemaValid false when the document had values that do not fit the model
	 */
	public void setParserFactory(ISourceParserFactory<ApplicationSource> pParserFactory, boolean pSchemaValid) {
		mParserFactory = pParserFactory;
		mSchemaValid = pSchemaValid;
	}

	/**
	 * @return false when the document this source was read from had values that do not fit the
	 *         model, such as a number that does not parse
	 */
	public boolean isSchemaValid() {
		return mSchemaValid;
	}

	/**
	 * Sanitizes the rich text of the processing instructions on all pages.
	 */
	public void sanitize() {
		if (getUi() == null) {
			return;
		}
		for (FormType form : getUi().getForm()) {
			if (form.getPages() != null) {
				for (PageType page : form.getPages().getPage()) {
					sanitize(ApplicationModelUtils.addUIElementsFromGrid(page.getGridLayout(), new ArrayList<BaseUIType>()));
				}
			}
		}
		for (AppPageType appPage : getUi().getAppPage()) {
			sanitize(ApplicationModelUtils.addUIElementsFromGrid(appPage.getGridLayout(), new ArrayList<BaseUIType>()));
		}
	}

	private static void sanitize(Iterable<BaseUIType> pElements) {
		for (BaseUIType element : pElements) {
			if (element instanceof ProcessingInstructionType) {
				ProcessingInstructionType instruction = (ProcessingInstructionType) element;
				if (instruction.getInstruction() != null) {
					instruction.setInstruction(RichTextSecurityUtils.sanitize(instruction.getInstruction()));
				}
			}
		}
	}

	public ObjectFactory getObjectFactory() {
		return new ObjectFactory();
	}

	/**
	 * @return the document text, as the factory writes it
	 */
	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		mParserFactory.serialize(this, writer);
		return writer.toString();
	}
}
