/*
 * Singleton TextValidator for email fields: isValid tests the whole value against one inline
 * pattern, and printValidValidationError logs and throws when that check fails. The pattern
 * accepts either a dotted domain name or a hexadecimal-and-colon address literal, optionally in
 * brackets, after the @. getHostRE and getTldRE are protected builders that assemble a host
 * pattern from a fixed list of top-level domains.
 */
package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * This class performs text validation: valid email fields
 *  
 *	It is a singleton class, with its sole instance available via {@link #getInstance()}.
 */
public class EmailValidator extends TextValidator {
	private static Log sLog = LogFactory.getLog(EmailValidator.class);
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking. The protected
	 * constructor still lets subclasses create their own instances.
	 */
	private static final EmailValidator sInstance = new EmailValidator();


	protected EmailValidator() {

	}

	public static EmailValidator getInstance() {
		return sInstance;
	}
	
	
	/**
	 * Builds one or more dotted labels of up to 63 letters, digits or hyphens that neither start
	 * nor end with a hyphen, followed by a top-level domain from getTldRE. The word localhost in
	 * any case is the alternative, and the whole is wrapped in one group.
	 */
	protected String getHostRE() {

		String domainNameRE = "([0-9a-zA-Z]([-0-9a-zA-Z]{0,61}[0-9a-zA-Z])?\\.?)+" + getTldRE();

		String hostNameRE = domainNameRE + "|(?i)localhost";

		return ("("+ hostNameRE+")");

	}
	
	/**
	 * Joins the infrastructure, generic and country-code alternations into one parenthesised
	 * group; each alternative carries its own (?i), so its letters match in any case.
	 */
	protected String getTldRE() {

		final String infraRE = "(?i)arpa";

		final String genericRE = "(?i)aero|(?i)biz|(?i)com|(?i)coop|(?i)edu|(?i)gov|(?i)info|(?i)int|(?i)mil|" +
				"(?i)museum|(?i)name|(?i)net|(?i)org|(?i)pro|(?i)travel|(?i)xxx|(?i)jobs|(?i)mobi|(?i)post";

		final String ccRE = "(?)iac|(?i)ad|(?i)ae|(?i)af|(?i)ag|(?i)ai|(?i)al|(?i)am|(?i)an|(?i)ao|(?i)aq|(?i)ar|"
			+ "(?i)as|(?i)at|(?i)au|(?i)aw|(?i)az|(?i)ba|(?i)bb|(?i)bd|(?i)be|(?i)bf|(?i)bg|(?i)bh|(?i)bi|"
			+ "(?i)bj|(?i)bm|(?i)bn|(?i)bo|(?i)br|(?i)bs|(?i)bt|(?i)bv|(?i)bw|(?i)by|(?i)bz|(?i)ca|(?i)cc|"
			+ "(?i)cd|(?i)cf|(?i)cg|(?i)ch|(?i)ci|(?i)ck|(?i)cl|(?i)cm|(?i)cn|(?i)co|(?i)cr|(?i)cu|(?i)cv|"
			+ "(?i)cx|(?i)cy|(?i)cz|(?i)de|(?i)dj|(?i)dk|(?i)dm|(?i)do|(?i)dz|"
			+ "(?i)(?i)ec|(?i)ee|(?i)eg|(?i)er|(?i)eu|(?i)es|(?i)et|(?i)fi|(?i)fj|(?i)fk|"
			+ "(?i)fm|(?i)fo|(?i)fr|(?i)ga|(?i)gd|(?i)ge|(?i)gf|(?i)gg|(?i)gh|(?i)gi|(?i)gl|"
			+ "(?i)gm|(?i)gn|(?i)gp|(?i)gq|(?i)gr|(?i)gs|(?i)gt|(?i)gu|(?i)gw|(?i)gy|(?i)hk|(?i)hm|(?i)hn|"
			+ "(?i)hr|(?i)ht|(?i)hu|(?i)id|(?i)ie|(?i)il|(?i)im|(?i)in|(?i)io|(?i)ir|(?i)is|(?i)it|(?i)je|"
			+ "(?i)jm|(?i)jo|(?i)jp|(?i)ke|(?i)kg|(?i)kh|(?i)ki|(?i)km|(?i)kn|(?i)kr|(?i)kw|(?i)ky|(?i)kz|"
			+ "(?i)(?i)la|(?i)lb|(?i)lc|(?i)li|(?i)lk|(?i)lr|(?i)ls|(?i)lt|(?i)lu|(?i)lv|(?i)ly|"
			+ "(?i)ma|(?i)mc|(?i)md|(?i)mg|(?i)mh|(?i)mk|(?i)ml|(?i)mm|(?i)mn|(?i)mo|(?i)mp|(?i)mq|(?i)mr|"
			+ "(?i)ms|(?i)mt|(?i)mu|(?i)mv|(?i)mw|(?i)mx|(?i)my|(?i)mz|(?i)na|(?i)nc|(?i)ne|(?i)nf|"
			+ "(?i)ng|(?i)ni|(?i)nl|(?i)no|(?i)np|(?i)nr|(?i)nu|(?i)nz|(?i)om|(?i)pa|(?i)pe|(?i)pf|"
			+ "(?i)pg|(?i)ph|(?i)pk|(?i)pl|(?i)pm|(?i)pn|(?i)pr|(?i)ps|(?i)pt|(?i)pw|(?i)py|(?i)qa|"
			+ "(?i)(?i)re|(?i)ro|(?i)ru|(?i)rw|(?i)sa|(?i)sb|(?i)sc|(?i)sd|(?i)se|(?i)sg|(?i)sh|(?i)si|"
			+ "(?i)sk|(?i)sl|(?i)sm|(?i)sn|(?i)sr|(?i)st|(?i)su|(?i)sv|(?i)sy|(?i)sz|(?i)tc|(?i)td|"
			+ "(?i)tf|(?i)tg|(?i)th|(?i)tj|(?i)tk|(?i)tm|(?i)tn|(?i)to|(?i)tr|(?i)tt|(?i)tv|(?i)tw|(?i)tz|"
			+ "(?i)ua|(?i)ug|(?i)uk|(?i)us|(?i)uy|(?i)uz|(?i)va|(?i)vc|(?i)ve|(?i)vg|(?i)vi|(?i)vn|(?i)vu|"
			+ "(?i)wf|(?i)ws|(?i)ye|(?i)yt|(?i)yu|(?i)za|(?i)zm|(?i)zw";

		List<String> tldRegexes = new ArrayList<String>(3);
		tldRegexes.add(infraRE);
		tldRegexes.add(genericRE);
		tldRegexes.add(ccRE);

		StringBuilder tldRE = new StringBuilder("(");

		for (String regex : tldRegexes) {
			tldRE.append("|").append(regex);
		}

		tldRE.append(")");

		return tldRE.toString();
	}

	
	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {
		
		String fieldValueAsString = (String)pFieldValue;
		String re = "^\\s*(\\.(?!@)|[^@\\.\\s])[^@\\s]*@(([^@\\.\\s]{1,63}\\.)+[^@\\.\\s]{2,}|\\[?(:(?=:)|[0-9A-Fa-f]{1,4})(:[0-9A-Fa-f]{0,4})+([0-9]{0,3}(\\.[0-9]{1,3})+)?\\]?)\\s*$";
		// String.matches requires the whole value to match, and the cast throws ClassCastException
		// for any value that is not a String.
		return fieldValueAsString.matches(re);
	}

	@Override
	protected void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper, Object pFieldValue) throws ValidationException {
		// The log text is built only when SEVERE is enabled, but the exception below is thrown
		// either way, so this method never returns normally.
		if(sLog.isLoggable(Level.SEVERE)) {			
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0250E_Error_Is_Not_Valid_Label_And_Required, 
					new Object[] { pBoHelper.getLabel(), pBoHelper.isMandatory() });
			sLog.severe(msg);
		}

		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());

		throw new ValidationException(exceptionData);
	}
}
