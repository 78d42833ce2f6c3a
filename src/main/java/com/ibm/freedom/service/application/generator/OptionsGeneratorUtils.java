package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.service.application.parser.form.FormField;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.service.application.parser.type.TypeOption;
import com.ibm.freedom.service.application.parser.type.TypeString;

import java.io.PrintWriter;

/**
 * Utility methods for generating form option related data.
 *
 */
public class OptionsGeneratorUtils {

    /**
     * @param pType The type
     * @param pOut The stream to write the generate Javascript code
     */
    public static void emitOptionValues(Type pType, PrintWriter pOut) {
        pOut.println("    _optionsValueToDisplayValueMap: {");
        boolean comma = false;
        for (TypeField fieldType : pType.getFields()) {
            for (FormField field : fieldType.getBoundFormFields()) {
                TypeField boundType = field.getBoundType();
                if (boundType instanceof TypeString && ((TypeString) boundType).getOptions() != null && !((TypeString) boundType).getOptions().hasExternalSource()) {
                    // Separators are printed before every entry except the first, so neither level
                    // ever ends with a trailing comma.
                    if (comma) {
                        pOut.println(",");
                    }
                    pOut.println("            \'" + WebEncoding.noop(field.getName()) + "\': { ");
                    boolean innerComma = false;
                    for (TypeOption option : ((TypeString) boundType).getOptions().getOptions()) {
                        if (innerComma) {
                            pOut.print(", ");
                        }
                        // Values are escaped because they sit inside single-quoted JavaScript
                        // literals.
                        pOut.print(" \'" + WebEncoding.escapeJavaScriptString(option.getValue()) + "\' : ");

                        // In the case of the user setting a value and display value pair the display value itself may have a "\" in it that needs to be protected
                        pOut.print(" \'" + WebEncoding.escapeJavaScriptString(option.getDisplayValue()) + "\'");
                        innerComma = true;
                    }
                    pOut.println(" }");
                    comma = true;
                }
            }
        }
        pOut.println("    },");
    }
}
