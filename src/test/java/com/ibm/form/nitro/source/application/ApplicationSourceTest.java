/*
 * Starts an embedded OSGi framework found through ServiceLoader, builds the source parser with
 * AppSourceUtil on its bundle context, and reads resource documents both into the typed
 * Application model and into the ApplicationSource model walked with ApplicationModelUtils and
 * UiModelUtils. Tests cover a current version-81 document, a version-58 document that must come
 * out as 81, and refused or invalid input. The framework and parser are static state made once per
 * class, and the framework is stopped after all tests.
 */
package com.ibm.form.nitro.source.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.source.impl.AppSourceUtil;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.service.application.parser.type.TypeString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Reads application documents through the source parser that AppSourceUtil joins, with its
 * upgrades registered in an OSGi framework, into the typed model and the XPath model.
 */
public class ApplicationSourceTest {

    private static Framework sFramework;

    /**
     * Shared by read and by the tests' direct parse calls.
     */
    private static ISourceParser sParser;

    @BeforeClass
    public static void startParser() throws Exception {
        final Map<String, String> config = new HashMap<String, String>();
        // Storage sits under target and is cleaned on the first init, so bundles of an earlier run
        // do not remain.
        config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-source-test");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Boot delegation of every package together with the app parent class loader lets
        // framework code see the classes on the test's class path.
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
        config.put("osgi.parentClassloader", "app");
        // The first FrameworkFactory on the class path is used; with none, next throws
        // NoSuchElementException.
        sFramework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        sFramework.start();
        sParser = AppSourceUtil.createSourceParser(null, sFramework.getBundleContext());
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        sFramework.stop();
        // Waits at most 10 seconds for the framework to stop.
        sFramework.waitForStop(10000);
    }

    private static String load(final String pName) throws IOException {
        // Documents are resources beside this class.
        try (InputStream in = ApplicationSourceTest.class.getResourceAsStream(pName)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static Application read(final String pXml) {
        // Reads the typed model through the shared parser, under the name application.xml.
        return Application.read(new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8)),
            "application.xml", 1, null, null, sParser);
    }

    @Test
    public void currentApplicationReadsIntoBothLayers() throws Exception {
        final String xml = load("application-81.xml");
        final Application app = read(xml);
        assertNotNull(app);
        final Type type = app.getTypes().get(0);
        assertEquals("form", type.getKind());
        assertEquals(4, type.getFields().size());
        // The length is kept as the string "100", not as a number.
        assertEquals("100", ((TypeString) type.getFieldByName("title")).getLength());
        assertEquals("meals", ((TypeString) type.getFieldByName("category")).getOptions().getOptions().get(1).getValue());
        assertEquals("title", app.getFormByName("Expense").getFieldByName("title").getBoundType().getName());

        // The same text parsed straight into the source model, without the typed layer.
        final ApplicationSource source = sParser.parse(xml, ApplicationSource.class, null);
        assertTrue(source.isSchemaValid());
        // The last argument true means the name is required; with false a missing name gives null,
        // as the last test shows.
        final FormType form = ApplicationModelUtils.findFormTypeByName(source, "Expense", true);
        assertFalse(form.isInnerForm());
        assertEquals(LabelsPlacementType.TOP, form.getLabelsPlacement());
        // Copying the keys into a list checks their order too: the UI elements come in document
        // order.
        assertEquals(Arrays.asList("title", "amount", "dueDate", "category"),
            new ArrayList<String>(ApplicationModelUtils.getFormUIElements(form).keySet()));
        assertEquals("selectOne", UiModelUtils.getType(ApplicationModelUtils.getFormUIElements(form).get("category")));
        assertEquals("st-review", UiModelUtils.getStates(ApplicationModelUtils.getFormUIElements(form).get("amount")).get(0).getUid());
        final StringTypeField category = (StringTypeField) ApplicationModelUtils.getTypeFieldByUid(source, "tf-cat");
        assertEquals("Meals", category.getOptions().getOption().get(1).getValue());
        // Decimal places are a Byte, so the expected value is boxed the same way.
        assertEquals(Byte.valueOf((byte) 2),
            ((NumberTypeField) ApplicationModelUtils.getFormTypeElements(source.getTypes().getType().get(0)).get("amount")).getDecimalPlaces());
        final ServiceType service = ApplicationModelUtils.findServiceTypeByName(source, "Expense", true);
        assertTrue(service.getStates().isUsing());
        assertEquals("st-review", service.getStates().getState().get(0).getStateAction().get(0).getBranch().get(0).getTarget());
        // The binding map is keyed by UI field name and gives the bound type field name.
        assertEquals("dueDate", ApplicationModelUtils.getTypeBindings(
            ApplicationModelUtils.findBindingTypeByName(source, "Expense", null, null, true)).get("dueDate"));
        // The second state security entry's first permission forbids updates.
        assertEquals(Boolean.FALSE,
            source.getSecurity().getStateSecurity().get(1).getPermission().get(0).isAllowUpdate());
        assertEquals(1, ApplicationModelUtils.getFormTypeTypes(source).size());

        // The document written back reads the same and keeps what the model does not bind.
        final String written = source.toString();
        // The written document keeps the table attribute, which is one of the parts the comment
        // above means.
        assertTrue(written.contains("table=\"F_Expense\""));
        // Parsing the written text and writing it again gives the same text, so one round trip is
        // stable.
        assertEquals(written, sParser.parse(written, ApplicationSource.class, null).toString());
    }

    @Test
    public void version58DocumentIsUpgradedAlongTheChain() throws Exception {
        final String xml = load("application-58.xml");
        final Application app = read(xml);
        assertNotNull(app);
        // The document is read as version 81 although the resource is of version 58.
        assertEquals("81", app.getVersion());
        assertFalse(app.ftIndexEnabled());
        assertEquals("form", app.getTypes().get(0).getKind());
        final Form form = app.getFormByName("Expense");
        assertTrue(form.isShowFormToolbar());
        assertFalse(form.isWfShowPhase());
        assertEquals(1, form.getStates().get(0).getActions().get(0).getBranches().size());
        // After the upgrade both steps of the first action carry the trigger POST_STORE.
        assertEquals("POST_STORE", app.getServiceByName("Expense").getActions().get(0).getSteps().get(0).getTrigger());
        assertEquals("POST_STORE", app.getServiceByName("Expense").getActions().get(0).getSteps().get(1).getTrigger());

        final ApplicationSource source = sParser.parse(xml, ApplicationSource.class, null);
        final ServiceType service = source.getServices().getService().get(0);
        assertTrue(service.getStates().isUsing());
        final ServiceStateActionType submit = service.getStates().getState().get(0).getStateAction().get(0);
        assertEquals("submit", submit.getName());
        assertEquals("defaultBranch", submit.getBranch().get(0).getName());
        assertEquals("st-review", submit.getBranch().get(0).getTarget());
        assertEquals("notify", submit.getBranch().get(0).getActions().getAction().get(0).getName());
        final List<String> parameters = new ArrayList<String>();
        for (StepType.Parameters.Parameter parameter
            : service.getActions().getAction().get(0).getSteps().getStep().get(0).getParameters().getParameter()) {
            parameters.add(parameter.getName());
        }
        // The parameter names are compared in document order.
        assertEquals(Arrays.asList("address", "attachments"), parameters);
        final RoleType role = source.getSecurity().getRoles().getRole().get(0);
        assertEquals("Submitter", role.getUid());
        // getUserOrGroup holds users and groups together, so the first entry is cast to a user.
        assertEquals("jdoe", ((RoleType.External.User) role.getExternal().getUserOrGroup().get(0)).getUserId());
        // The service descriptions come out as an empty list, not null.
        assertTrue(source.getServiceDescriptions().getServiceDescription().isEmpty());
    }

    @Test
    public void unreadableDocumentsAndMissingNamesAreReported() throws Exception {
        final String xml = load("application-81.xml");
        try {
            // A version above 81 is refused with EditUserException.
            sParser.parse(xml.replace("version=\"81\"", "version=\"82\""), ApplicationSource.class, null);
            fail("a newer version is refused");
        } catch (EditUserException expected) {
            // CLFNI0005E
        }
        // A button with a width in a cell without span attributes still parses without an
        // exception, but the source reports itself as not schema valid.
        assertFalse(sParser.parse(xml.replace("<cell columnSpan=\"1\" rowSpan=\"1\"><textField",
            "<cell><button name=\"go\" uid=\"ff-go\"><width>wide</width></button><textField"), ApplicationSource.class, null)
            .isSchemaValid());
        final ApplicationSource source = sParser.parse(xml, ApplicationSource.class, null);
        assertNull(ApplicationModelUtils.findFormTypeByName(source, "Missing", false));
        try {
            // With true a missing name throws ServicesPlatformException instead of returning null.
            ApplicationModelUtils.findTypeTypeByName(source, "Missing", true);
            fail("a required name that is missing is reported");
        } catch (ServicesPlatformException expected) {
            // CLFNI0011E
        }
    }
}
