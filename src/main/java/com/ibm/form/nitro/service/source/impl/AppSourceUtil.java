/*
 * Builds a parser for application source documents and gives it a chain of version upgrades.
 * createSourceParser prepares a current-version factory, registers every upgrade step, adds the
 * factory, and activates the parser last. Each step is registered with the bundle context as a
 * service under the ISourceUpgrade interface name, with properties localName "application",
 * startVersion and endVersion. The parser gets the step's service reference, and the step is then
 * activated with a FakeComponentContext holding the same properties. Steps run from 58 to 81, and
 * each endVersion is the next step's startVersion; Upgrade_NoOp steps bridge versions without a
 * content change.
 */
package com.ibm.form.nitro.service.source.impl;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.source.ISourceParserFactory;
import com.ibm.form.nitro.source.model.impl.Application_vCurrent_FactoryImpl;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV58toV59_AddBlockInputAttr;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV59toV59_1_EmailAttachments;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV59toV60_AddCustomThemes;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV61toV62_AddIndexOption;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV64toV65_AppPageTypes;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV65toV66_AddButtonLinkNavigation;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV66toV661_RemoveOrphanedSDs;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV67toV68_AddTriggerAttributeToStep;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV68toV69_AddRTAutogrowProperties;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV69toV70_AddShowFormToolbar;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV70toV71_WorkflowSchemaChanges;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV71toV71_1_GenericUserGroupLookupService;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV71toV72_BranchSchemaChanges;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV73toV74_TransitionToDefaultBranch;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV74_1toV74_2_PruneDeadServiceDescriptions;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV74toV74_1_RenamePostUpdate;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV76toV77_AddApplicationNotes;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV79toV80_RemoveDescFromBranch;
import com.ibm.form.nitro.source.model.upgrades.UpgradeV80toV81_AssigneeAndRoleNameRepurpose;
import com.ibm.form.nitro.source.model.upgrades.Upgrade_NoOp;
import com.ibm.form.nitro.util.FakeComponentContext;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.w3c.dom.Document;

public class AppSourceUtil {

    /**
     * Passed to the current-version factory as its "version" property; the last upgrade step
     * registered below ends at this same value, "81".
     */
    public static final String CURRENT_APP_SOURCE_VERSION = "81";
    
	/**
	 * The result holds the current-version factory and every step from registerAppSourceUpgrades.
	 * The bundle context is used twice: to register the upgrade services, and, wrapped in a
	 * FakeComponentContext, to activate the parser.
	 */
	public static ISourceParser createSourceParser(NitroConfig pNitroConfig, BundleContext pBundleContext) {
		
		SourceParserImpl sourceParser = new SourceParserImpl();
		
		// The current-version factory is set up directly here: activated with a plain properties
		// map, then given the configuration.
		Application_vCurrent_FactoryImpl application_vCurrent_FactoryImpl = new Application_vCurrent_FactoryImpl();
		Map<String, Object> vCurrentProps = new HashMap<String, Object>();
		// The version goes in as a string, the same form used for the startVersion and endVersion
		// of the upgrade steps.
		vCurrentProps.put("version", CURRENT_APP_SOURCE_VERSION);
		application_vCurrent_FactoryImpl.activate(vCurrentProps);
		// The configuration is set after activate, so activate itself only sees the version map.
		application_vCurrent_FactoryImpl.setNitroConfig(pNitroConfig);

		//register app source upgrades
		registerAppSourceUpgrades(pBundleContext, sourceParser);
		
		// The factory is added after all upgrades are registered and before the parser is
		// activated; it is cast to ISourceParserFactory for addSourceParserFactory.
		sourceParser.addSourceParserFactory((ISourceParserFactory) application_vCurrent_FactoryImpl);
		
		// Activation comes last, so the parser already holds its factory and all upgrade
		// references. This FakeComponentContext is built from the bundle context alone, without
		// the upgrade properties.
		sourceParser.activate(new FakeComponentContext(pBundleContext));
		
		return sourceParser;
	}

	/**
	 * Registers 28 upgrade steps in version order and passes each reference to the given parser.
	 * Most steps are written out inline with the same statements registerAppUpgrade runs, so a
	 * change to the registration pattern has to be made in both places. The chain ends at "81",
	 * the value of CURRENT_APP_SOURCE_VERSION; a new step would start at that last endVersion.
	 */
	public static void registerAppSourceUpgrades(BundleContext pBundleContext, SourceParserImpl pSourceParser) {

		//58 58->59
		UpgradeV58toV59_AddBlockInputAttr v58tov59 = new UpgradeV58toV59_AddBlockInputAttr();
		// A Hashtable, because registerService takes its service properties as a Dictionary. The
		// same object also goes to the FakeComponentContext, so the upgrade is activated with
		// exactly the properties it was registered with.
		Dictionary<String,Object> v58tov59Props = new Hashtable<String,Object>();
		// Every step in this class uses the local name "application".
		v58tov59Props.put("localName", "application");
		v58tov59Props.put("startVersion", "58");
		v58tov59Props.put("endVersion", "59");
		// Registered under the interface name as a string rather than a Class object. The returned
		// registration is used only to obtain its reference.
		ServiceRegistration<?> v58tov59Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v58tov59, v58tov59Props);
		// The parser is handed the ServiceReference rather than the upgrade instance itself.
		pSourceParser.addSourceUpgrade(v58tov59Reg.getReference());
		// Activation follows registration and addSourceUpgrade, the same order registerAppUpgrade
		// uses.
		v58tov59.activate(new FakeComponentContext(pBundleContext,v58tov59Props));
		
		//59 59->59.1
		UpgradeV59toV59_1_EmailAttachments v59tov59_1 = new UpgradeV59toV59_1_EmailAttachments();
		Dictionary<String,Object> v59tov59_1Props = new Hashtable<String,Object>();
		v59tov59_1Props.put("localName", "application");
		v59tov59_1Props.put("startVersion", "59");
		// The end version "59.1" is a dotted string, and the next step starts at exactly this
		// string.
		v59tov59_1Props.put("endVersion", "59.1");
		ServiceRegistration<?> v59tov59_1Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v59tov59_1, v59tov59_1Props);
		pSourceParser.addSourceUpgrade(v59tov59_1Reg.getReference());
		v59tov59_1.activate(new FakeComponentContext(pBundleContext,v59tov59_1Props));
		
		//59_1 59.1->60
		UpgradeV59toV60_AddCustomThemes v59tov60 = new UpgradeV59toV60_AddCustomThemes();
		Dictionary<String,Object> v59tov60Props = new Hashtable<String,Object>();
		v59tov60Props.put("localName", "application");
		// Starts at "59.1", where the previous step ends. The class name reads 59 to 60, but the
		// registered start is 59.1.
		v59tov60Props.put("startVersion", "59.1");
		v59tov60Props.put("endVersion", "60");
		ServiceRegistration<?> v59tov60Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v59tov60, v59tov60Props);
		pSourceParser.addSourceUpgrade(v59tov60Reg.getReference());
		v59tov60.activate(new FakeComponentContext(pBundleContext,v59tov60Props));
		
		//60 60->61
		registerNoOpAppUpgrade("60", "61", pBundleContext, pSourceParser);
		
		//61 61->62
		UpgradeV61toV62_AddIndexOption v61tov62 = new UpgradeV61toV62_AddIndexOption();
		Dictionary<String,Object> v61tov62Props = new Hashtable<String,Object>();
		v61tov62Props.put("localName", "application");
		v61tov62Props.put("startVersion", "61");
		v61tov62Props.put("endVersion", "62");
		// Starts at "61", the end of the no-op 60 to 61 step registered just above.
		ServiceRegistration<?> v61tov62Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v61tov62, v61tov62Props);
		pSourceParser.addSourceUpgrade(v61tov62Reg.getReference());
		v61tov62.activate(new FakeComponentContext(pBundleContext,v61tov62Props));
		
		//62 62->63
		registerNoOpAppUpgrade("62", "63", pBundleContext, pSourceParser);
		
		//63 63->64
		registerNoOpAppUpgrade("63", "64", pBundleContext, pSourceParser);
		
		//64 64->65
		UpgradeV64toV65_AppPageTypes v64tov65 = new UpgradeV64toV65_AppPageTypes();
		Dictionary<String,Object> v64tov65Props = new Hashtable<String,Object>();
		v64tov65Props.put("localName", "application");
		v64tov65Props.put("startVersion", "64");
		v64tov65Props.put("endVersion", "65");
		ServiceRegistration<?> v64tov65Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v64tov65, v64tov65Props);
		pSourceParser.addSourceUpgrade(v64tov65Reg.getReference());
		v64tov65.activate(new FakeComponentContext(pBundleContext,v64tov65Props));
		
		//65 65->66
		UpgradeV65toV66_AddButtonLinkNavigation v65tov66 = new UpgradeV65toV66_AddButtonLinkNavigation();
		Dictionary<String,Object> v65tov66Props = new Hashtable<String,Object>();
		v65tov66Props.put("localName", "application");
		v65tov66Props.put("startVersion", "65");
		v65tov66Props.put("endVersion", "66");
		ServiceRegistration<?> v65tov66Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v65tov66, v65tov66Props);
		pSourceParser.addSourceUpgrade(v65tov66Reg.getReference());
		v65tov66.activate(new FakeComponentContext(pBundleContext,v65tov66Props));
		
		//66 66->66.1
		UpgradeV66toV661_RemoveOrphanedSDs v66tov661 = new UpgradeV66toV661_RemoveOrphanedSDs();
		Dictionary<String,Object> v66tov661Props = new Hashtable<String,Object>();
		v66tov661Props.put("localName", "application");
		v66tov661Props.put("startVersion", "66");
		// Ends at "66.1". The next step, a no-op, carries the chain on to "67".
		v66tov661Props.put("endVersion", "66.1");
		ServiceRegistration<?> v66tov661Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v66tov661, v66tov661Props);
		pSourceParser.addSourceUpgrade(v66tov661Reg.getReference());
		v66tov661.activate(new FakeComponentContext(pBundleContext,v66tov661Props));
		
		//66.1 66.1->67
		registerNoOpAppUpgrade("66.1", "67", pBundleContext, pSourceParser);
		
		//67 67->68
		UpgradeV67toV68_AddTriggerAttributeToStep v67tov68 = new UpgradeV67toV68_AddTriggerAttributeToStep();
		Dictionary<String,Object> v67tov68Props = new Hashtable<String,Object>();
		v67tov68Props.put("localName", "application");
		v67tov68Props.put("startVersion", "67");
		v67tov68Props.put("endVersion", "68");
		// Starts at "67", the end of the no-op 66.1 to 67 step.
		ServiceRegistration<?> v67tov68Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v67tov68, v67tov68Props);
		pSourceParser.addSourceUpgrade(v67tov68Reg.getReference());
		v67tov68.activate(new FakeComponentContext(pBundleContext,v67tov68Props));
		
		//68 68->69
        UpgradeV68toV69_AddRTAutogrowProperties v68tov69 = new UpgradeV68toV69_AddRTAutogrowProperties();
        Dictionary<String,Object> v68tov69Props = new Hashtable<String,Object>();
        v68tov69Props.put("localName", "application");
        v68tov69Props.put("startVersion", "68");
        v68tov69Props.put("endVersion", "69");
        ServiceRegistration<?> v68tov69Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v68tov69, v68tov69Props);
        pSourceParser.addSourceUpgrade(v68tov69Reg.getReference());
        v68tov69.activate(new FakeComponentContext(pBundleContext,v68tov69Props));
        
        //69 69->70
        UpgradeV69toV70_AddShowFormToolbar v69tov70 = new UpgradeV69toV70_AddShowFormToolbar();
        Dictionary<String,Object> v69tov70Props = new Hashtable<String,Object>();
        v69tov70Props.put("localName", "application");
        v69tov70Props.put("startVersion", "69");
        v69tov70Props.put("endVersion", "70");
        ServiceRegistration<?> v69tov70Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v69tov70, v69tov70Props);
        pSourceParser.addSourceUpgrade(v69tov70Reg.getReference());
        v69tov70.activate(new FakeComponentContext(pBundleContext,v69tov70Props));
        
        //70 70 -> 71
        UpgradeV70toV71_WorkflowSchemaChanges v70tov71 = new UpgradeV70toV71_WorkflowSchemaChanges();
        Dictionary<String, Object> v70tov71Props = new Hashtable<String, Object>();
        v70tov71Props.put("localName", "application");
        v70tov71Props.put("startVersion", "70");
        v70tov71Props.put("endVersion", "71");
        // Same registration sequence as the blocks above. Only the upgrade class and the version
        // pair differ.
        ServiceRegistration<?> v70tov71Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v70tov71, v70tov71Props);
        pSourceParser.addSourceUpgrade(v70tov71Reg.getReference());
        v70tov71.activate(new FakeComponentContext(pBundleContext, v70tov71Props));
        
        //71 71 -> 71.1
        UpgradeV71toV71_1_GenericUserGroupLookupService v71tov71_1 = new UpgradeV71toV71_1_GenericUserGroupLookupService();
        Dictionary<String, Object> v71tov71_1Props = new Hashtable<String, Object>();
        v71tov71_1Props.put("localName", "application");
        v71tov71_1Props.put("startVersion", "71");
        v71tov71_1Props.put("endVersion", "71.1");
        // Ends at the dotted version "71.1", which the next step uses as its start.
        ServiceRegistration<?> v71tov71_1Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v71tov71_1, v71tov71_1Props);
        pSourceParser.addSourceUpgrade(v71tov71_1Reg.getReference());
        v71tov71_1.activate(new FakeComponentContext(pBundleContext, v71tov71_1Props));
        
        //71.1 71.1 -> 72
        UpgradeV71toV72_BranchSchemaChanges v71tov72 = new UpgradeV71toV72_BranchSchemaChanges();
        Dictionary<String, Object> v71tov72Props = new Hashtable<String, Object>();
        v71tov72Props.put("localName", "application");
        // Starts at "71.1", the end of the previous step, not at "71" as the class name reads.
        v71tov72Props.put("startVersion", "71.1");
        v71tov72Props.put("endVersion", "72");
        ServiceRegistration<?> v71tov72Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v71tov72, v71tov72Props);
        pSourceParser.addSourceUpgrade(v71tov72Reg.getReference());
        v71tov72.activate(new FakeComponentContext(pBundleContext, v71tov72Props));
        
        //72 72 -> 73
        registerNoOpAppUpgrade("72", "73", pBundleContext, pSourceParser);

        //73 73 -> 74
        UpgradeV73toV74_TransitionToDefaultBranch v73tov74 = new UpgradeV73toV74_TransitionToDefaultBranch();
        // Starts at "73", the end of the no-op 72 to 73 step registered just above.
        Dictionary<String, Object> v73tov74Props = new Hashtable<String, Object>();
        v73tov74Props.put("localName", "application");
        v73tov74Props.put("startVersion", "73");
        v73tov74Props.put("endVersion", "74");
        ServiceRegistration<?> v73tov74Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v73tov74, v73tov74Props);
        pSourceParser.addSourceUpgrade(v73tov74Reg.getReference());
        v73tov74.activate(new FakeComponentContext(pBundleContext, v73tov74Props));

        //74 74 -> 74.1
        UpgradeV74toV74_1_RenamePostUpdate v74tov741 = new UpgradeV74toV74_1_RenamePostUpdate();
        Dictionary<String, Object> v74tov741Props = new Hashtable<String, Object>();
        v74tov741Props.put("localName", "application");
        // Two dotted links follow: 74 to 74.1 here, then 74.1 to 74.2.
        v74tov741Props.put("startVersion", "74");
        v74tov741Props.put("endVersion", "74.1");
        ServiceRegistration<?> v74tov741Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v74tov741, v74tov741Props);
        pSourceParser.addSourceUpgrade(v74tov741Reg.getReference());
        v74tov741.activate(new FakeComponentContext(pBundleContext, v74tov741Props));

        //74.1 74.1 -> 74.2
        UpgradeV74_1toV74_2_PruneDeadServiceDescriptions v741tov742 = new UpgradeV74_1toV74_2_PruneDeadServiceDescriptions();
        Dictionary<String, Object> v741tov742Props = new Hashtable<String, Object>();
        v741tov742Props.put("localName", "application");
        // Goes from "74.1" to "74.2". The following links, 74.2 to 75 and 75 to 76, are both
        // no-ops.
        v741tov742Props.put("startVersion", "74.1");
        v741tov742Props.put("endVersion", "74.2");
        ServiceRegistration<?> v741tov742Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v741tov742, v741tov742Props);
        pSourceParser.addSourceUpgrade(v741tov742Reg.getReference());
        v741tov742.activate(new FakeComponentContext(pBundleContext, v741tov742Props));

        //74.2 74.2 -> 75
        registerNoOpAppUpgrade("74.2", "75", pBundleContext, pSourceParser);

        //75 75 -> 76
        registerNoOpAppUpgrade("75", "76", pBundleContext, pSourceParser);

        //76 76 -> 77
        UpgradeV76toV77_AddApplicationNotes v76tov77 = new UpgradeV76toV77_AddApplicationNotes();
        // Starts at "76", the end of the no-op 75 to 76 step.
        Dictionary<String, Object> v76tov77Props = new Hashtable<String, Object>();
        v76tov77Props.put("localName", "application");
        v76tov77Props.put("startVersion", "76");
        v76tov77Props.put("endVersion", "77");
        ServiceRegistration<?> v76tov77Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v76tov77, v76tov77Props);
        pSourceParser.addSourceUpgrade(v76tov77Reg.getReference());
        v76tov77.activate(new FakeComponentContext(pBundleContext, v76tov77Props));

        //77 77 -> 78
        registerNoOpAppUpgrade("77", "78", pBundleContext, pSourceParser);
  
        //78 78 -> 79
        registerNoOpAppUpgrade("78", "79", pBundleContext, pSourceParser);
        
        //79 79 -> 80
        UpgradeV79toV80_RemoveDescFromBranch v79tov80 = new UpgradeV79toV80_RemoveDescFromBranch();
        // Starts at "79", after the no-op steps 77 to 78 and 78 to 79.
        Dictionary<String, Object> v79tov80Props = new Hashtable<String, Object>();
        v79tov80Props.put("localName", "application");
        v79tov80Props.put("startVersion", "79");
        v79tov80Props.put("endVersion", "80");
        ServiceRegistration<?> v79tov80Reg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", v79tov80, v79tov80Props);
        pSourceParser.addSourceUpgrade(v79tov80Reg.getReference());
        v79tov80.activate(new FakeComponentContext(pBundleContext, v79tov80Props));
        
        //80 80 -> 81
        registerAppUpgrade(new UpgradeV80toV81_AssigneeAndRoleNameRepurpose(), "80", "81", pBundleContext, pSourceParser);
    }

	/*
	 * Simple method to register the NoOp upgrade for the given start and end
	 * versions.
	 */
	private static void registerNoOpAppUpgrade(String pStartVersion, String pEndVersion, BundleContext pBundleContext, SourceParserImpl pSourceParser) {
		// A new Upgrade_NoOp is created on each call. Each of the nine gaps bridged this way gets
		// its own service registration and its own activation properties.
		registerAppUpgrade(new Upgrade_NoOp(), pStartVersion, pEndVersion, pBundleContext, pSourceParser);
	}
	
	/**
	 * Runs the same sequence as the inline blocks: build the properties, register the service,
	 * pass its reference to the parser, then activate. Only the 80 to 81 step and the no-op steps
	 * use it. The parameter type allows any upgrade that maps a DOM Document to a Document.
	 */
	private static void registerAppUpgrade(AbstractSourceUpgrade<Document, Document> pUpgrade, String pStartVersion, String pEndVersion, BundleContext pBundleContext, SourceParserImpl pSourceParser) {
		// A fresh dictionary on each call. It serves as both the service properties and the
		// activation properties of this one upgrade.
		Dictionary<String,Object> upgradeProps = new Hashtable<String,Object>();
		upgradeProps.put("localName", "application");
		upgradeProps.put("startVersion", pStartVersion);
		upgradeProps.put("endVersion", pEndVersion);
		// The service is registered under the same interface name string used by the inline
		// blocks, so all steps are registered under one service name.
		ServiceRegistration<?> upgradeReg = pBundleContext.registerService("com.ibm.form.nitro.service.source.ISourceUpgrade", pUpgrade, upgradeProps);
		// The parser gets the reference before the upgrade is activated.
		pSourceParser.addSourceUpgrade(upgradeReg.getReference());
		// Activation gets a FakeComponentContext over the same properties, after the parser
		// already holds the reference.
		pUpgrade.activate(new FakeComponentContext(pBundleContext,upgradeProps));
	}
	
}
