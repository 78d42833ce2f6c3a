package com.ibm.form.nitro.endpoints.setup;

import com.ibm.db2.jcc.DB2BaseDataSource;
import com.ibm.form.builder.service.archive.IApplicationManagementService;
import com.ibm.form.builder.service.archive.IInternalAppInstallation;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.common.IClosableIterator;
import com.ibm.form.nitro.service.common.IServerEnvironment;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.email.SendMailService;
import com.ibm.form.nitro.service.licensing.ILicensingManager;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.upgrade.ApplicationUpgrader;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.db.management.DatabaseGroupUpgrade;
import com.ibm.form.platform.service.db.management.DatabaseGroupVersionInfo;
import com.ibm.form.platform.service.db.management.DatabaseInfo;
import com.ibm.form.platform.service.db.management.DatabaseProductInfo;
import com.ibm.form.platform.service.db.management.DatabaseType;
import com.ibm.form.platform.service.db.management.TableManager;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.StringTokenizer;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.osgi.framework.Version;

public class SetupLogic {

	/**
	 * The status of one setup check. Only error entries make isOkOrWarnings fail.
	 */
	public enum SetupStatus {
		ok, warning, error
	}

	/**
	 * An immutable setup check result. Equality and hash code cover all four fields, so two issues
	 * are equal only when status, description, fix and extra all match.
	 */
	public static class SetupIssue {

		public final SetupStatus mStatus;
		public final LocalizedString mDescription;
		public final LocalizedString mFix;
		public final Object mExtra;

		public SetupIssue(SetupStatus pStatus, LocalizedString pDescription) {
			mStatus = pStatus;
			mDescription = pDescription;
			mFix = null;
			mExtra = null;
		}

		public SetupIssue(SetupStatus pStatus, LocalizedString pDescription,
				LocalizedString pFix) {
			mStatus = pStatus;
			mDescription = pDescription;
			mFix = pFix;
			mExtra = null;
		}

		public SetupIssue(SetupStatus pStatus, LocalizedString pDescription,
				LocalizedString pFix, Object pExtra) {
			mStatus = pStatus;
			mDescription = pDescription;
			mFix = pFix;
			mExtra = pExtra;
		}

		@SuppressWarnings("boxing")
		@Deprecated
		public SetupIssue(SetupStatus pStatus, String pDescription) {
			// This String-based constructor always throws. Only the LocalizedString constructors
			// can create an issue.
			throw new IllegalStateException();
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(mStatus);
			sb.append('_');
			if (mDescription != null) {
				sb.append(mDescription.toStringAsApp());
			}
			sb.append('_');
			if (mFix != null) {
				sb.append(mFix.toStringAsApp());
			}
			sb.append('_');
			sb.append(mExtra);
			return sb.toString();
		}

		@Override
		public int hashCode() {
			HashCodeBuilder b = new HashCodeBuilder(15, 23);
			b.append(mStatus);
			b.append(mDescription);
			b.append(mFix);
			b.append(mExtra);
			return b.toHashCode();
		}

		@Override
		public boolean equals(Object pO) {

			if (this == pO) {
				return true;
			}

			if (null == pO) {
				return false;
			}

			if (pO.getClass() != this.getClass()) {
				return false;
			}

			final SetupIssue other = (SetupIssue) pO;

			EqualsBuilder b = new EqualsBuilder();
			b.append(mStatus, other.mStatus);
			b.append(mDescription, other.mDescription);
			b.append(mFix, other.mFix);
			b.append(mExtra, other.mExtra);
			return b.isEquals();
		}
	}

	private static final Log sLog = LogFactory.getLog(SetupLogic.class);

	/**
	 * Keys of the sorted problem map, so entries come out in string order of these names. As
	 * strings, "Phase2Step15" sorts before "Phase2Step2".
	 */
	private static final String sDATA_SOURCE = "Phase1Step1_dataSource";
	private static final String sDATA_SOURCE_CONFIGURED = "Phase1Step1_dataSourceConfigured";
	private static final String sDATA_SOURCE_SPACES = "Phase1Step1_dataSourceSpaces";
	private static final String sDATA_SOURCE_FULLY_MATERIALIZE = "Phase1Step1_dataSourceFullyMaterialize";
	private static final String sDATA_SOURCE_PROGRESSIVE_STREAMING = "Phase1Step1_dataSourceProgressiveStreaming";
	private static final String sDATA_TABLES = "Phase1Step2_dataTables";
	private static final String sSECURITY = "Phase1Step4_security";
	private static final String sLicense_Server = "Phase1Step3_LicenseServer";
	private static final String sMAIL_SESSION = "Phase2Step1_mailSession";
	private static final String sINTERNAL_APPS = "Phase2Step15_internalApps";
	private static final String sAPP_VERSIONS = "Phase2Step2_appVersions";

	/**
	 * Page sizes in bytes, compared against PAGESIZE in SYSCAT.TABLESPACES. The letters below are
	 * compared against its DATATYPE column.
	 */
	private static final String TABLESPACE_32K = "32768";
	private static final String TABLESPACE_8K = "8192";
	private static final String TABLESPACE_4K = "4096";
	private static final String DATATYPE_REGULAR = "A";
	private static final String DATATYPE_LARGE = "L";
	private static final String DATATYPE_SYSTEM_TEMP = "T";
	private static final String DATATYPE_USER_TEMP = "U";

	// A mail session allowed to be sent. We hard type to Object to avoid wired
	// usage issue.
	private Object mMailSession;

	// Database information, may not be initialized yet at this point of time.
	private DatabaseInfo mDatabaseInfo;

	// Send email service composite. We use this to get the mail properties.
	private SendMailService mSendMailService;

	// A table manager
	private TableManager mTableManager;
	
	// The licensing manager
	private ILicensingManager mLicensingManager;

	// All group version info we have so far.
	private List<DatabaseGroupVersionInfo> mGroupVersionInfoList = new CopyOnWriteArrayList<DatabaseGroupVersionInfo>();

	/**
	 * Holds only the group version infos whose database types match the connected database. It is
	 * filled by populateVersionInfo.
	 */
	private Map<String, DatabaseGroupVersionInfo> mGroupVersionInfoMap = new ConcurrentHashMap<String, DatabaseGroupVersionInfo>();

	private final boolean mIsDev = EnvUtils.isRunningInDebugEnvironment();

	// Server environment to get information
	private IServerEnvironment mServerEnvironment;

	// Application upgrader
	private static ApplicationUpgrader sApplicationUpgrader;

	// Archive service
	private IApplicationManagementService mApplicationManagementService;

	// Internal application installation classes
	private Collection<IInternalAppInstallation> mInternalAppInstallers = new CopyOnWriteArrayList<IInternalAppInstallation>();

	// Root Model
	private IRootModel mRootModel;
	
	// Model Factory
	private IDataStoreFactory mDataStoreFactory;
	
	// Set once the user chooses to skip the entry point check.
	private static boolean sEntryPointSkip = false;

	/**
	 * The {@link NitroConfig}, used to detect a Bluemix environment.
	 */
	private NitroConfig mNitroConfig;

	/**
	 * <code>true</code> if the HOST component was set up through auto setup.
	 */
	private boolean sIsAutoSetup;
	
	/**
	 * Called from IoC.
	 * 
	 * @param pSession
	 *            An unknown mail session and should not be wired in from the IoC.
	 */
	public void setMailSession(Object pSession) {
		mMailSession = pSession;
	}

	/**
	 * Called from IoC.
	 * 
	 * @param pApplicationManagementService
	 *            The application archive service
	 */
	public void setApplicationManagementService(IApplicationManagementService pApplicationManagementService) {
		mApplicationManagementService = pApplicationManagementService;
	}

	/**
	 * Called from IoC.
	 * 
	 * @param pRootModel
	 *            The root model (back door)
	 */
	public void setRootModel(IRootModel pRootModel) {
		mRootModel = pRootModel;
	}

	/**
	 * Called from IoC
	 * 
	 * @param pInstaller
	 *            An internal hidden application installer.
	 */
	public void addInternalAppInstallation(IInternalAppInstallation pInstaller) {
		mInternalAppInstallers.add(pInstaller);
	}

	/**
	 * Called from IoC
	 * 
	 * @param pInstaller
	 *            An internal hidden application installer info.
	 */
	public void removeInternalAppInstallation(IInternalAppInstallation pInstaller) {
		mInternalAppInstallers.remove(pInstaller);
	}

	/**
	 * Called from IoC.
	 * 
	 * @param pApplicationUpgrader
	 *            The application upgrader.
	 */
	public void setApplicationUpgrader(ApplicationUpgrader pApplicationUpgrader) {
		sApplicationUpgrader = pApplicationUpgrader;
	}

	public boolean hasApplicationUpgrader() {
		return sApplicationUpgrader != null;
	}

	/**
	 * Called from IoC.
	 * 
	 * @param pDatabaseInfo
	 *            The database information.
	 */
	public void setDatabaseInfo(DatabaseInfo pDatabaseInfo) {
		mDatabaseInfo = pDatabaseInfo;
	}

	/**
	 * Called from IoC.
	 * 
	 * @param pService
	 *            A send mail service composite.
	 */
	public void setSendMailService(SendMailService pService) {
		mSendMailService = pService;
	}

	/**
	 * Called from IoC.
	 * 
	 * @param pTableManager
	 *            The database table manager.
	 */
	public void setTableManager(TableManager pTableManager) {
		mTableManager = pTableManager;
	}
	
	/**
	 * Called from IoC.
	 * @param pLicensingManager
	 */
	public void setLicensingManager(ILicensingManager pLicensingManager) {
		mLicensingManager = pLicensingManager;
	}
	
	/**
	 * Called from IoC.
	 * @param pDataStoreFactory
	 */
	public void setModelFactory (IDataStoreFactory pDataStoreFactory) {
		mDataStoreFactory = pDataStoreFactory;
	}

	/**
	 * Called from IoC
	 * 
	 * @param pInfo
	 *            The database group version information
	 */
	public void addDatabaseGroupVersionInfo(DatabaseGroupVersionInfo pInfo) {
		mGroupVersionInfoList.add(pInfo);
	}

	/**
	 * Called from IoC
	 * @param pInfo
	 */
	public void removeDatabaseGroupVersionInfo(DatabaseGroupVersionInfo pInfo) {
		// Removes only the map entry for this group name. An info still waiting in the pending
		// list stays there.
		mGroupVersionInfoMap.remove(pInfo.getGroupName());
	}

	/**
	 * Called from IoC.
	 * 
	 * @param pServerEnvironment
	 *            The server environment.
	 */
	public void setServerEnvironment(IServerEnvironment pServerEnvironment) {
		mServerEnvironment = pServerEnvironment;
	}

	/**
	 * This version information depends on database information and database group version information. Nothing is done
	 * unless all of them are available.
	 */
	private void populateVersionInfo() {
		// Does nothing until the database info, the table manager and at least one pending group
		// version info are all present. A later call picks up infos that arrived after an earlier
		// call.
		if (mDatabaseInfo != null && !mGroupVersionInfoList.isEmpty() && mTableManager != null) {
			final DatabaseProductInfo databaseProductInfo = mTableManager.getDatabaseProductInfo(mDatabaseInfo);
			// Iterates a snapshot so that infos added concurrently through IoC are left for the
			// next call instead of being half-processed.
			final List<DatabaseGroupVersionInfo> versionInfo = new ArrayList<DatabaseGroupVersionInfo>(mGroupVersionInfoList);
			for (DatabaseGroupVersionInfo vi : versionInfo) {
				final DatabaseType[] allAssociatedDatabaseTypes = vi.getAllAssociatedDatabaseTypes();
				for (DatabaseType t : allAssociatedDatabaseTypes) {
					if (t.equals(databaseProductInfo.getDatabaseType())) {
						// The first info registered for a group name wins. Later infos with the
						// same group name never replace it.
						if (!mGroupVersionInfoMap.containsKey(vi.getGroupName())) {
							mGroupVersionInfoMap.put(vi.getGroupName(), vi);
						}
						break;
					}
				}
				// Since we populate the table, go ahead and remove it from the list.
				mGroupVersionInfoList.remove(vi);
			}
		}
	}

	/**
	 * Evaluate the problems by creating a {@link SortedMap}.
	 * 
	 * @param pProblems
	 *            The problems.
	 */
	public void evaluateAnonymousSetup(SortedMap<String, SetupIssue> pProblems) {
		// Order matters. evaluateDataTables and evaluateSecurity only report success when no
		// earlier entry in pProblems is an error, so the data source must be evaluated first.
		evaluateDataSource(pProblems);
		evaluateDataTables(pProblems);
		evaluateSecurity(pProblems);
		if (mLicensingManager != null) {
			evaluateLicenseServer(pProblems);
		}
	}
	
	/**
	 * Evaluate the licensing status to the problems.
	 * 
	 * @param pProblems
	 *            A sorted map of problems to fixed.
	 */
	private void evaluateLicenseServer(SortedMap<String, SetupIssue> pProblems) {
		
		int deployedApp = 0;
		if (mDataStoreFactory != null) {
			// The count of deployed applications is passed to the licence request. It stays 0 when
			// no data store factory is wired.
			deployedApp = mDataStoreFactory.getApplicationData().countAllApplicationsByStatusLike("1", "%publish%");
		}

		// request a license
		final boolean result = mLicensingManager.requestLicense(deployedApp);

		if (result) { // the Licensing result is SUCCESS.
			pProblems.put(sLicense_Server, new SetupIssue(SetupStatus.ok, Messages.SetupLogic_CLFNI0330I_License_Server_OK));
		} else { // the Licensing result is FAIL.
			final Map<String, Object> detail = mLicensingManager.getLicenseResultDetail();
			LocalizedString errMsg = Messages.SetupLogic_CLFNI0331E_License_Server_Error;
			// The generic licence error is stored first. It is replaced when the detail map
			// supplies an "error" entry. A LocalizedString becomes the description, with "extra"
			// attached. A String is attached as the extra under the generic message. Other types
			// leave the generic error in place.
			pProblems.put(sLicense_Server, new SetupIssue(SetupStatus.error, errMsg));
			if (detail != null && detail.size() != 0) {
				final Object errObj = detail.get("error");
				final Object extra = detail.get("extra");
				if (errObj instanceof LocalizedString) {
					errMsg = (LocalizedString) errObj;
					pProblems.put(sLicense_Server, new SetupIssue(SetupStatus.error, errMsg, null, extra));
				} else if (errObj instanceof String) {
					pProblems.put(sLicense_Server, new SetupIssue(SetupStatus.error, errMsg, null, errObj));
				}
			}
		}
	}

	/**
	 * Evaluate security.
	 * 
	 * @param pProblems
	 *            A sorted map of problems
	 */
	private void evaluateSecurity(SortedMap<String, SetupIssue> pProblems) {
		// Security is not checked directly. It is an error whenever any entry placed before it in
		// pProblems is an error.
		if (!isOkOrWarnings(pProblems)) {
			pProblems.put(sSECURITY, new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0216E_Security_Unknown));
		} else {
			pProblems.put(sSECURITY, new SetupIssue(SetupStatus.ok, Messages.SetupLogic_CLFNI0215I_Security_OK));
		}
	}

	/**
	 * Evaluate the data tables in the has of issues.
	 * 
	 * @param pProblems
	 *            A sorted map of problems
	 */
	@SuppressWarnings("boxing")
	private void evaluateDataTables(SortedMap<String, SetupIssue> pProblems) {
		// A failed data-source check makes the table state unknowable, so no table query is
		// attempted.
		if (mDatabaseInfo == null || !isOkOrWarnings(pProblems)) {
			final SetupIssue issue = new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0206E_Data_Table_Unknown);
			pProblems.put(sDATA_TABLES, issue);
		} else {
			populateVersionInfo();
			boolean exists = false;
			try {
				// A SQLException while probing the group version table is treated the same as a
				// missing table.
				exists = mTableManager.checkGroupVersionTableExists(mDatabaseInfo);
			} catch (SQLException ex) {
			}

			// Group version table does not exist, can't tell anything from what the situation of the current application is.
			// We hard code the version just like upgrading.
			if (false == exists) {
				// Builds the start-version list in the format getUpdateTableStatus parses. Every
				// known group is listed at 0.0.0 because nothing is installed yet. Example:
				// "groupA/0.0.0,groupB/0.0.0".
				final StringBuilder versions = new StringBuilder();
				for (DatabaseGroupVersionInfo groupInfo : mGroupVersionInfoMap.values()) {
					if (versions.length() > 0) {
						versions.append(',');
					}
					versions.append(groupInfo.getGroupName());
					versions.append('/');
					versions.append("0.0.0");
				}

				LocalizedString fix = null;
				if (mServerEnvironment.getServerContainerType().equals("WASCE")) {
					fix = Messages.SetupLogic_CLFNI0199E_Data_Table_Being_Created;
				} else {
					fix = Messages.SetupLogic_CLFNI0201I_Data_Table_Not_Created_Fix;
				}

				final SetupIssue issue = new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0200E_Data_Table_Not_Created,
						fix, versions.toString());
				pProblems.put(sDATA_TABLES, issue);

			} else { // Group version exists
				final StringBuilder versions = new StringBuilder();
				final DatabaseProductInfo productInfo = mTableManager.getDatabaseProductInfo(mDatabaseInfo);
				boolean tooNew = false;

				for (DatabaseGroupVersionInfo groupInfo : mGroupVersionInfoMap.values()) {
					final Version actualVersion = mTableManager.getActualGroupVersion(mDatabaseInfo, productInfo,
							groupInfo.getGroupName());
					final Version requiredVersion = groupInfo.getGroupVersion();

					// actual version is less than the required one, need to upgrade
					if (requiredVersion.compareTo(actualVersion) > 0) {
						if (versions.length() > 0) {
							versions.append(',');
						}
						versions.append(groupInfo.getGroupName());
						versions.append('/');
						versions.append(actualVersion.toString());
					} else if (requiredVersion.compareTo(actualVersion) < 0) {
						final SetupIssue issue = new SetupIssue(SetupStatus.error,
								Messages.SetupLogic_CLFNI0204E_Data_Table_Too_New, Messages.SetupLogic_CLFNI0205I_Data_Table_Too_New_Fix);
						pProblems.put(sDATA_TABLES, issue);
						tooNew = true;
					}
				}

				// Any group that needs upgrading makes the whole data-table entry an error, and
				// the collected start versions are carried as its extra.
				if (versions.length() > 0) {
					final SetupIssue issue = new SetupIssue(SetupStatus.error,
							Messages.SetupLogic_CLFNI0202E_Data_Table_Out_Of_Date,
							Messages.SetupLogic_CLFNI0203I_Data_Table_Out_Of_Date_Fix, versions.toString());
					pProblems.put(sDATA_TABLES, issue);
				} else if (!tooNew) {
					final SetupIssue issue = new SetupIssue(SetupStatus.ok,
							Messages.SetupLogic_CLFNI0207I_Data_Tables_Up_To_Date);
					pProblems.put(sDATA_TABLES, issue);
				}

			}
		}
	}

	/**
	 * Evaluate the data source appropriately.
	 * 
	 * @param pProblems
	 *            The problems we get so far.
	 */
	private void evaluateDataSource(SortedMap<String, SetupIssue> pProblems) {

		if (mDatabaseInfo == null) {
			pProblems.put(
					sDATA_SOURCE,
					new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0185E_Data_Source_Not_Provided, null));
		} else {
			boolean foundProblems = false;
			final DataSource dataSource = mDatabaseInfo.getDataSource();

			Connection connection;
			try {
				connection = dataSource.getConnection();
				try {
					final DatabaseMetaData databaseMetaData = connection.getMetaData();
					final String databaseProductName = databaseMetaData.getDatabaseProductName();
					final int majorVersion = databaseMetaData.getDatabaseMajorVersion();
					final int minorVersion = databaseMetaData.getDatabaseMinorVersion();
					final Object[] commonErrorBinding = new Object[] { databaseProductName,
							String.valueOf(majorVersion) + "." + String.valueOf(minorVersion) };

					// Only the listed database types get product-specific checks. A type that
					// reaches the default branch is reported as OK without any checks.
					switch (DatabaseType.fromName(databaseProductName)) {

						case ORACLE:
							foundProblems = checkOracle(pProblems, connection, majorVersion, minorVersion, commonErrorBinding);
							break;
						case DB2_FOR_ISERIES:
							foundProblems = checkDB2iSeries(pProblems, connection, majorVersion, minorVersion, commonErrorBinding);
							break;
						case DB2:
							foundProblems = checkDB2(pProblems, dataSource, connection, majorVersion, minorVersion,
									commonErrorBinding);
							break;
						case POSTGRESQL:
							foundProblems = checkPostgreSQL(pProblems, connection, majorVersion, minorVersion, commonErrorBinding);
							break;
						case DERBY:
							foundProblems = checkDerby(pProblems, majorVersion, minorVersion, commonErrorBinding);
							break;
						case UNKNOWN: {
							final SetupIssue issue = createSetupIssue(SetupStatus.error,
									Messages.SetupLogic_CLFNI0198E_Data_Source_Unknown_Database, commonErrorBinding);
							pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
							foundProblems = true;
							break;
						}
						default:
							break;
					}
				} finally {
					// The connection is closed even when a product check throws. A SQLException
					// from a check then reaches the catch below and is reported like a connection
					// failure.
					connection.close();
					connection = null;
				}
			} catch (SQLException ex) {
				// Since connection is not successful, we do not perform any other checks.
				final String sqlState = ex.getSQLState();
				// SQL state 28000 is reported with the invalid-authorization fix text. 42815 is
				// reported with the invalid-configuration-value fix text. Both bind the SQL state
				// and the vendor error code.
				if ("28000".equals(sqlState)) {
					final LocalizedString fix = new LocalizedStringDelegator(
							Messages.SetupLogic_CLFNI0183I_Data_Source_Invalid_Authorization, new Object[] { sqlState,
									ex.getErrorCode() });
					final SetupIssue issue = new SetupIssue(SetupStatus.error,
							Messages.SetupLogic_CLFNI0196E_Data_Source_Unable_To_Connect, fix);
					pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
				} else if ("42815".equals(sqlState)) {
					final LocalizedString fix = new LocalizedStringDelegator(
							Messages.SetupLogic_CLFNI0184I_Data_Source_Invalid_Configuration_Value, new Object[] { sqlState,
									ex.getErrorCode() });
					final SetupIssue issue = new SetupIssue(SetupStatus.error,
							Messages.SetupLogic_CLFNI0196E_Data_Source_Unable_To_Connect, fix);
					pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
				} else {
					final SetupIssue issue = new SetupIssue(SetupStatus.error,
							Messages.SetupLogic_CLFNI0197E_Data_Source_Unable_To_Connect_General);
					pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
				}

				if (sLog.isErrorEnabled()) {
					sLog.error(Messages.SetupLogic_CLFNI0197E_Data_Source_Unable_To_Connect_General, null, ex);
				}

				foundProblems = true;
			}

			// The OK entry is written only when no check reported anything. A warning also sets
			// foundProblems, so a warning alone suppresses it. Problems are stored under other
			// keys, never under sDATA_SOURCE.
			if (!foundProblems) {
				final SetupIssue issue = new SetupIssue(SetupStatus.ok, Messages.SetupLogic_CLFNI0188I_Data_Source_OK, null);
				pProblems.put(sDATA_SOURCE, issue);
			}
		}
	}

	/**
	 * @param pProblems
	 *            The problems we get so far.
	 * @param pConnection
	 *            An already available {@link Connection} object
	 * @param pMajorVersion
	 *            The major version
	 * @param pMinorVersion
	 *            The minor version
	 * @param pCommonErrorBinding
	 *            A common error binding
	 * @return true if any problems found
	 */
	private boolean checkOracle(SortedMap<String, SetupIssue> pProblems, Connection pConnection, int pMajorVersion, int pMinorVersion,
			Object[] pCommonErrorBinding) {
		return false;
	}

	/**
	 * @param pProblems
	 *            The problems we get so far.
	 * @param pConnection
	 *            An already available {@link Connection} object
	 * @param pMajorVersion
	 *            The major version
	 * @param pMinorVersion
	 *            The minor version
	 * @param pCommonErrorBinding
	 *            A common error binding
	 * @return true if any problems found
	 */
	private boolean checkPostgreSQL(SortedMap<String, SetupIssue> pProblems, Connection pConnection, int pMajorVersion,
			int pMinorVersion, Object[] pCommonErrorBinding) {
		return false;
	}

	/**
	 * @param pProblems
	 *            The problems we get so far.
	 * @param connection
	 *            An already available {@link Connection} object
	 * @param majorVersion
	 *            The major version
	 * @param minorVersion
	 *            The minor version
	 * @param commonErrorBinding
	 *            A common error binding
	 * @return true if any problems found
	 * @throws SQLException
	 *             If anything in SQL database breaks down.
	 */
	@SuppressWarnings("boxing")
	private boolean checkDB2iSeries(SortedMap<String, SetupIssue> pProblems, Connection connection, int majorVersion,
			int minorVersion, Object[] commonErrorBinding) throws SQLException {
		boolean foundProblems = false;

		// Only release 7 of DB2 for iSeries works at all. 7.1 is fully supported, and any other
		// 7.x is a warning. Both tablespace checks then require exactly 32K pages.
		if (majorVersion != 7) {
			final SetupIssue issue = createSetupIssue(SetupStatus.error,
					Messages.SetupLogic_CLFNI0187E_Data_Source_Not_Working_Version, commonErrorBinding);
			pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
			foundProblems = true;
		} else { // major version 7
			if (minorVersion != 1) { // only version 7.1 supported
				final SetupIssue issue = createSetupIssue(SetupStatus.warning,
						Messages.SetupLogic_CLFNI0186W_Data_Source_Not_Supported, commonErrorBinding);
				pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
				foundProblems = true;
			}

			boolean foundTablespaceProblems = checkTablespace(pProblems, connection, TABLESPACE_32K, new String[] { DATATYPE_REGULAR },
					true, Messages.SetupLogic_CLFNI0191E_Data_Source_Space_No_32K_Space,
					Messages.SetupLogic_CLFNI0192I_Data_Source_Space_No_32K_Space_Fix);
			foundProblems = foundProblems || foundTablespaceProblems;

			foundTablespaceProblems = checkTablespace(pProblems, connection, TABLESPACE_32K, new String[] { DATATYPE_SYSTEM_TEMP },
					true, Messages.SetupLogic_CLFNI0194E_Data_Source_SysSpace_No_32K, Messages.SetupLogic_CLFNI0195I_Data_Source_SysSpace_No_32K_Fix);
			foundProblems = foundProblems || foundTablespaceProblems;
		}
		return foundProblems;
	}

	/**
	 * Check the DB2 problems and add possibly founded problems into the have so we can report it appropriately.
	 * 
	 * @param pProblems
	 * @param dataSource
	 * @param majorVersion
	 * @param minorVersion
	 * @param commonErrorBinding
	 * @throws SQLException
	 */
	@SuppressWarnings("boxing")
	private boolean checkDB2(SortedMap<String, SetupIssue> pProblems, DataSource dataSource, Connection connection, int majorVersion,
			int minorVersion, Object[] commonErrorBinding) throws SQLException {
		boolean foundProblems = false;

		boolean majorVersionOK = true;
		boolean minorVersionOK = true;
		// Accepted DB2 releases are 9.7; 10.1, 10.5, 10.7 and 10.8; and any 11.x. A major version
		// outside 9 to 11 is an error. An unlisted minor version is only a warning.
		if (majorVersion != 9 && majorVersion != 10 && majorVersion != 11) {
			majorVersionOK = false;
		} else if (majorVersion == 9 && minorVersion != 7) {
			minorVersionOK = false;
		} else if (majorVersion == 10 && minorVersion != 1 && minorVersion != 5 && minorVersion != 7 && minorVersion != 8) {
			minorVersionOK = false;
		}
		// TODO: get latest supported list

		if (!majorVersionOK) {
			final SetupIssue issue = createSetupIssue(SetupStatus.error,
					Messages.SetupLogic_CLFNI0187E_Data_Source_Not_Working_Version, commonErrorBinding);
			pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
			foundProblems = true;
		} else {
			if (!minorVersionOK) { // minor version not supported
				final SetupIssue issue = createSetupIssue(SetupStatus.warning,
						Messages.SetupLogic_CLFNI0186W_Data_Source_Not_Supported, commonErrorBinding);
				pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
				foundProblems = true;
			}
			// The LOB settings can only be read from the DB2 driver's own data source type. Other
			// data source implementations skip these two checks.
			if (dataSource instanceof DB2BaseDataSource) {
				final DB2BaseDataSource db2DataSource = (DB2BaseDataSource) dataSource;

				final boolean fullyMaterialize = db2DataSource.getFullyMaterializeLobData();
				if (fullyMaterialize) {
					pProblems.put(sDATA_SOURCE_FULLY_MATERIALIZE, new SetupIssue(SetupStatus.error,
							Messages.SetupLogic_CLFNI0181E_Data_Source_Fully_Materialize,
							Messages.SetupLogic_CLFNI0182I_Data_Source_Fully_Materialize_Fix));
					foundProblems = true;
				}

				final int progressiveStreaming = db2DataSource.getProgressiveStreaming();
				// Any progressive-streaming value other than exactly 2 is reported as an error.
				if (progressiveStreaming != 2) {
					pProblems.put(sDATA_SOURCE_PROGRESSIVE_STREAMING, new SetupIssue(SetupStatus.error,
							Messages.SetupLogic_CLFNI0189E_Data_Source_Progressive_Streaming,
							Messages.SetupLogic_CLFNI0190I_Data_Source_Progressive_Streaming_Fix));
					foundProblems = true;
				}
			}

			// Environment specific table space checks
			boolean foundTablespaceProblems = false;
			// mNitroConfig must be set before a DB2 data source is checked. In a Bluemix
			// environment, page sizes of 8K or larger are accepted. Elsewhere, the regular/large
			// and system-temporary spaces must be exactly 32K, and the user-temporary space must
			// be at least 4K.
			if (mNitroConfig.isBluemix()) {
				foundTablespaceProblems = checkTablespace(pProblems, connection, TABLESPACE_8K,
							new String[] { DATATYPE_REGULAR, DATATYPE_LARGE }, false,
							Messages.SetupLogic_CLFNI0266E_Invalid_Bluemix_Data_Source, null);
				foundProblems = foundProblems || foundTablespaceProblems;

				foundTablespaceProblems = checkTablespace(pProblems, connection, TABLESPACE_8K,
							new String[] { DATATYPE_SYSTEM_TEMP }, false,
							Messages.SetupLogic_CLFNI0266E_Invalid_Bluemix_Data_Source, null);
				foundProblems = foundProblems || foundTablespaceProblems;
			} else {
				foundTablespaceProblems = checkTablespace(pProblems, connection, TABLESPACE_32K, new String[] { DATATYPE_REGULAR,
							DATATYPE_LARGE }, true, Messages.SetupLogic_CLFNI0191E_Data_Source_Space_No_32K_Space,
							Messages.SetupLogic_CLFNI0192I_Data_Source_Space_No_32K_Space_Fix);
				foundProblems = foundProblems || foundTablespaceProblems;

				foundTablespaceProblems = checkTablespace(pProblems, connection, TABLESPACE_32K, new String[] { DATATYPE_SYSTEM_TEMP },
							true, Messages.SetupLogic_CLFNI0194E_Data_Source_SysSpace_No_32K, Messages.SetupLogic_CLFNI0195I_Data_Source_SysSpace_No_32K_Fix);
				foundProblems = foundProblems || foundTablespaceProblems;

				foundTablespaceProblems = checkTablespace(pProblems, connection, TABLESPACE_4K, new String[] { DATATYPE_USER_TEMP },
							false, Messages.SetupLogic_CLFNI0168E_Data_Source_UserTempSpace_No_32K,
							Messages.SetupLogic_CLFNI0169I_Data_Source_UserTempSpace_No_32K_Fix);
				foundProblems = foundProblems || foundTablespaceProblems;
			}
		}
		return foundProblems;
	}

	/**
	 * @param pProblems
	 *            The problems found so far.
	 * @param connection
	 *            The connection.
	 * @param size
	 *            The tablespace size.
	 * @param types
	 *            The datatypes.
	 * @param isEqual
	 *            a flag
	 * @param pErrorMsg
	 *            The error message.
	 * @param pFixMsg
	 *            The fix message.
	 * @return true if any problems.
	 * @throws SQLException
	 */
	private boolean checkTablespace(SortedMap<String, SetupIssue> pProblems, Connection connection, String size, String[] types,
			boolean isEqual, LocalizedString pErrorMsg, LocalizedString pFixMsg) throws SQLException {
		boolean foundProblems = false; // return value
		int largeTableSpaceCount = 0;

		final Statement statement = connection.createStatement();
		try {
			ResultSet resultSet = null;
			try {
				// Example for size 32768, isEqual true and types {A, L}: "... PAGESIZE = 32768 and
				// (DATATYPE = 'A' OR DATATYPE = 'L')". The parentheses keep the OR list from
				// binding with the page-size condition.
				final StringBuffer query = new StringBuffer("SELECT count(*) FROM SYSCAT.TABLESPACES where PAGESIZE ");
				if (isEqual) {
					query.append(" = ");
				} else {
					query.append(" >= ");
				}
				query.append(size + " and (" + getDataTypeFilter(types) + ")");
				resultSet = statement.executeQuery(query.toString());
			} catch (SQLException ex) {
				pProblems.put(
						sDATA_SOURCE_SPACES,
						new SetupIssue(SetupStatus.warning, Messages.SetupLogic_CLFNI0193W_Data_Source_Space_Unable_To_Check));
				foundProblems = true;
				// -1 marks that the query failed and there is no result set to read. An unreadable
				// catalog is only a warning, not an error.
				largeTableSpaceCount = -1;
			}
			if (largeTableSpaceCount != -1) {
				try {
					if (resultSet.next()) {
						largeTableSpaceCount = resultSet.getInt(1);
					}
				} finally {
					resultSet.close();
				}

				// No matching tablespace is an error. Every tablespace check writes to the same
				// sDATA_SOURCE_SPACES key, so a later failing check replaces an earlier one.
				if (largeTableSpaceCount == 0) {
					pProblems.put(sDATA_SOURCE_SPACES, new SetupIssue(SetupStatus.error, pErrorMsg, pFixMsg));
					foundProblems = true;
				}
			}
		} finally {
			statement.close();
		}
		return foundProblems;

	}

	/**
	 * @param types
	 *            The types to check
	 * @return a String representing the types to be checked.
	 */
	private String getDataTypeFilter(String[] types) {
		// Joins the data-type codes with OR. For example, {"A", "T"} gives "DATATYPE = 'A' OR
		// DATATYPE = 'T'". An empty array gives an empty string.
		final StringBuffer filter = new StringBuffer();
		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				filter.append(" OR ");
			}
			filter.append("DATATYPE = '" + types[i] + "'");
		}
		return filter.toString();
	}

	/**
	 * @param pProblems
	 *            The problems we get so far.
	 * @param pMajor
	 *            The major version
	 * @param pMinor
	 *            The minor version
	 * @param pBinding
	 *            The common error
	 * @return true if any problems found
	 */
	private boolean checkDerby(SortedMap<String, SetupIssue> pProblems, int pMajor, int pMinor, Object[] pBinding) {
		boolean foundProblem = false;
		// Derby must be major version 10. A minor version below 5 is a warning, and 10.5 and above
		// pass.
		if (pMajor != 10) {
			final SetupIssue issue = createSetupIssue(SetupStatus.error,
					Messages.SetupLogic_CLFNI0187E_Data_Source_Not_Working_Version, pBinding);
			pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
			foundProblem = true;
		} else if (pMinor < 5) { // minor versions below 5 are not supported
			final SetupIssue issue = createSetupIssue(SetupStatus.warning,
					Messages.SetupLogic_CLFNI0186W_Data_Source_Not_Supported, pBinding);
			pProblems.put(sDATA_SOURCE_CONFIGURED, issue);
			foundProblem = true;
		}

		return foundProblem;
	}

	@SuppressWarnings("boxing")
	private SetupIssue createSetupIssue(SetupStatus pStatus, LocalizedString pMsg, Object[] pBindings) {
		return new SetupIssue(pStatus, new LocalizedStringDelegator(pMsg, pBindings), null);
	}

	/**
	 * Evaluate mail appropriately.
	 * 
	 * @param pProblems
	 *            A sorted map of problems to fixed.
	 */
	private void evaluateMailSource(SortedMap<String, SetupIssue> pProblems) {
		if (mServerEnvironment == null) {
			pProblems.put(sMAIL_SESSION, new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0214E_Mail_Session_Unknown));
		} else if (mMailSession == null) {
			if (mIsDev) {
				// In a debug environment without a container mail session, the mail properties of
				// the send-mail service are checked for an SMTP host and user.
				if (mSendMailService == null) {
					final SetupIssue issue = new SetupIssue(SetupStatus.error,
							Messages.SetupLogic_CLFNI0211E_Mail_Session_Not_Provided, null);
					pProblems.put(sMAIL_SESSION, issue);
				} else {
					final Map<String, String> mailConfig = mSendMailService.getMailConfig();
					if (mailConfig == null || !mailConfig.containsKey("mail.smtp.host")
							|| !mailConfig.containsKey("mail.smtp.user")) {
						final SetupIssue issue = new SetupIssue(SetupStatus.error,
								Messages.SetupLogic_CLFNI0209E_Mail_Session_Missing_HostUser_In_Properties,
								Messages.SetupLogic_CLFNI0208I_Mail_Session_Missing_HostUser_Fix);
						pProblems.put(sMAIL_SESSION, issue);
					}
					final SetupIssue issue = new SetupIssue(SetupStatus.ok, Messages.SetupLogic_CLFNI0213I_Mail_Session_OK, null);
					pProblems.put(sMAIL_SESSION, issue);
				}
			} else if (mServerEnvironment.getServerContainerType().equals("WAS")) {
				final SetupIssue issue = new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0211E_Mail_Session_Not_Provided,
						Messages.SetupLogic_CLFNI0212I_Mail_Session_Not_Provided_Fix_WAS);
				pProblems.put(sMAIL_SESSION, issue);
			} else {
				final SetupIssue issue = new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0211E_Mail_Session_Not_Provided,
						null);
				pProblems.put(sMAIL_SESSION, issue);
			}
		} else {
			final SetupIssue issue = new SetupIssue(SetupStatus.ok, Messages.SetupLogic_CLFNI0213I_Mail_Session_OK, null);
			pProblems.put(sMAIL_SESSION, issue);
		}
	}

	/**
	 * Evaluate the problems by creating a {@link SortedMap}.
	 * 
	 * @param pProblems
	 *            The problems.
	 * @param pOrg
	 *            The org we want to get data.
	 */
	public void evaluateSecureSetup(IOrg pOrg, SortedMap<String, SetupIssue> pProblems) {
		evaluateMailSource(pProblems);
		evaluateInternalApplications(pOrg, pProblems);
		evaluateAppDependency(pOrg, pProblems);
	}

	/**
	 * Evaluate and upgrade all apps in the system.
	 * 
	 * @param pProblems
	 *            A sorted map of problems to fixed.
	 */
	public void evaluateAndUpgradeAll(SortedMap<String, SetupIssue> pProblems) {
		if (sApplicationUpgrader == null) {
			pProblems.put(sAPP_VERSIONS,
					new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0180E_App_Status_Upgrade_Not_Available));
		} else {
			sLog.info(Messages.SetupLogic_CLFNI0318I_StartingApplicationUpgrades);
			sApplicationUpgrader.upgradeAllApplicationsForAllOrg("", "");
		}
	}

	/**
	 * Evaluate the internal applications.
	 * 
	 * @param pProblems
	 *            A sorted map of problems to fixed.
	 */
	private void evaluateInternalApplications(IOrg pOrg, SortedMap<String, SetupIssue> pProblems) {
		// Maps application id to request-locale name, sorted by id. An application is listed when
		// it is missing from the org or when its installer reports that an update is needed.
		// Nothing is written when nothing needs installing.
		final SortedMap<String, String> orderedMap = new TreeMap<String, String>();
		for (IInternalAppInstallation installer : mInternalAppInstallers) {
			String appId = installer.getApplicationId();
			IApplication<?> app = mRootModel.getApplicationModel().getApplicationById(pOrg, appId);
			if (app == null) {
				orderedMap.put(appId, installer.getName().toStringAsRequest());
			} else {
				// At this point of time, application exists. It is decided by the installer. At this point, if we want to overwrite
				// the
				// existing application, we can do so.
				if (installer.checkIfUpdateNeeded()) {
					orderedMap.put(appId, installer.getName().toStringAsRequest());
				}
			}
		}

		if (orderedMap.size() > 0) {
			pProblems.put(
					sINTERNAL_APPS,
					new SetupIssue(SetupStatus.error, Messages.SetupLogic_NON_CLF_InternalApp_Needs_Install, null, orderedMap));
		}
	}

	/**
	 * Evaluate application dependencies by creating . List non runnable(i.e. those that need to be uprev'd) applications.
	 * 
	 * @param pProblems
	 *            A sorted map of problems to fixed.
	 */
	private void evaluateAppDependency(IOrg pOrg, SortedMap<String, SetupIssue> pProblems) {
		if (sApplicationUpgrader == null) {
			pProblems.put(sAPP_VERSIONS,
					new SetupIssue(SetupStatus.error, Messages.SetupLogic_CLFNI0180E_App_Status_Upgrade_Not_Available));
		} else {
			evaluateAppDataIssues(pOrg, pProblems);

			final List<IApplication> outOfDateApps = sApplicationUpgrader.getAppsThatNeedToBeUpgraded(pOrg);
			if (outOfDateApps.size() > 0) {
				// Maps uid to name, sorted by uid. The number of out-of-date applications is bound
				// into the message.
				final SortedMap<String, String> orderedMap = new TreeMap<String, String>();
				for (IApplication<?> app : outOfDateApps) {
					orderedMap.put(app.getUid(), app.getName());
				}
				LocalizedStringDelegator outOfDate = new LocalizedStringDelegator(
						Messages.SetupLogic_CLFNI0178E_App_Status_Out_Of_Date, new Object[] { outOfDateApps.size() });
				pProblems.put(
						sAPP_VERSIONS,
						new SetupIssue(SetupStatus.error, outOfDate, Messages.SetupLogic_CLFNI0179I_App_Status_Out_Of_Date_Fix,
								orderedMap));
			} else {
				pProblems.put(sAPP_VERSIONS, new SetupIssue(SetupStatus.ok, Messages.SetupLogic_CLFNI0177I_App_Status_OK, null));
			}
		}
	}

	/**
	 * Lists the application data problems. At the moment problems are limited to entries in RUNNING_APPS that have no
	 * corresponding entry in APPLICATIONS.
	 * <p>
	 * The total bad entries are logged as a warning.
	 * <p>
	 * TODO: We really need to return this data for I18N reporting.
	 * 
	 * @param pOrg
	 *            The organization to list.
	 * @param pProblems
	 *            The problems.
	 */
	private void evaluateAppDataIssues(IOrg pOrg, SortedMap<String, SetupIssue> pProblems) {
		// Only logs. Invalid running applications are counted and warned about, and nothing is
		// added to pProblems.
		int count = 0;
		final IClosableIterator<IApplication<?>> invalidApplications = mRootModel.getApplicationModel().listInvalidRunningApplications(
				pOrg);

		while (invalidApplications.hasNext()) {
			final IApplication<?> application = invalidApplications.next();
			if (sLog.isDebugEnabled()) {
				sLog.debug("Application " + application.getUid() + " (" + application.getDisplayName()
						+ ") has a record in RUNNING_APPS but no matching record in APPLICATIONS. It cannot be used or upgraded.");
			}
			count++;
		}
		if (count > 0) {
			sLog.warn(Messages.SetupLogic_CLFNI0288W_InvalidState, String.valueOf(count));
		}
	}

	/**
	 * Set the secured setup status to the problems.
	 * 
	 * @param pProblems
	 *            A sorted map of problems to fixed.
	 */
	public void setSecuredSetupStatusForAnonymous(SortedMap<String, SetupIssue> pProblems) {
		// Anonymous callers cannot see the mail session or the application versions, so both are
		// reported as warnings instead of being evaluated.
		pProblems.put(sMAIL_SESSION, new SetupIssue(SetupStatus.warning,
				Messages.SetupLogic_CLFNI0210W_Mail_Session_Not_Determined, null));
		pProblems.put(sAPP_VERSIONS,
				new SetupIssue(SetupStatus.warning, Messages.SetupLogic_CLFNI0176W_App_Status_Not_Determined, null));
	}

	/**
	 * Get the update table status.
	 * 
	 * @param pStartVersion
	 * @return
	 */
	@SuppressWarnings("boxing")
	public String getUpdateTableStatus(String pStartVersion) {
		populateVersionInfo();

		final Map<String, Version> startVersionMap = new HashMap<String, Version>();
		// Parses the comma-separated "group/version" list that evaluateDataTables stores as the
		// extra of the data-table issue. For example, "groupA/0.0.0,groupB/1.2.0" gives two
		// entries. Every token must contain a '/'. Without one, indexOf returns -1 and
		// substring(0, -1) throws.
		final StringTokenizer tokenizer = new StringTokenizer(pStartVersion, ",");
		while (tokenizer.hasMoreElements()) {
			final String token = (String) tokenizer.nextElement();
			final int slashOffset = token.indexOf('/');
			final String infoName = token.substring(0, slashOffset);
			final String versionStr = token.substring(slashOffset + 1);
			final Version version = new Version(versionStr);
			startVersionMap.put(infoName, version);
		}

		final DatabaseProductInfo productInfo = mTableManager.getDatabaseProductInfo(mDatabaseInfo);

		int totalSteps = 0;
		// track the count complete
		int totalStepsComplete = 0;

		for (Map.Entry<String, Version> pair : startVersionMap.entrySet()) {

			// Every group named in pStartVersion must already be in mGroupVersionInfoMap. An
			// unknown group name gives null here, and the next line fails on it.
			final DatabaseGroupVersionInfo groupVersionInfo = mGroupVersionInfoMap.get(pair.getKey());
			final Version requiredVersion = groupVersionInfo.getGroupVersion();

			// get the map of available upgrades
			final Collection<DatabaseGroupUpgrade> upgradePath = mTableManager.determineUpgradePath(mDatabaseInfo, pair.getKey(),
					pair.getValue(), requiredVersion);
			final Version actualGroupVersion = mTableManager.getActualGroupVersion(mDatabaseInfo, productInfo, pair.getKey());
			int stepsComplete = 0;
			// Counts an upgrade step as done only while its start version is below the version now
			// in the database. Counting stops at the first step that starts at or above it, so
			// steps are counted from the front of the path in its iteration order. Example: the
			// steps start at 1.0, 1.1 and 1.2, and the actual version is 1.2. Two steps are done,
			// giving "2/3".
			for (DatabaseGroupUpgrade upgrade : upgradePath) {
				if (upgrade.getStartVersion().compareTo(actualGroupVersion) >= 0) {
					break;
				}
				stepsComplete++;
			}

			totalSteps += upgradePath.size();
			totalStepsComplete += stepsComplete;
		}

		// Returns "completed/total", summed over all groups in pStartVersion. An empty input gives
		// "0/0".
		return String.valueOf(totalStepsComplete) + "/" + String.valueOf(totalSteps);
	}

	public void updateTables() {

		mTableManager.performUpdate();
		// this call will compute the dependencies and go through all the
		// processing states
		// for any created or updated dependencies
		mTableManager.scanForProcessing();

	}

	/**
	 * An empty map counts as OK. Only entries with status error make this false.
	 */
	public boolean isOkOrWarnings(SortedMap<String, SetupIssue> pProblems) {
		for (SetupIssue i : pProblems.values()) {
			if (i.mStatus == SetupStatus.error) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Upgrade all applications
	 */
	public void upgradeAllApplications(IOrg pOrg, String pContextRoot, String pHostAndPort) {
		// Throws instead of recording a setup issue when no upgrader is wired.
		if (sApplicationUpgrader == null) {
			throw new ServicesPlatformException(Messages.SetupLogic_CLFNI0180E_App_Status_Upgrade_Not_Available);
		}

		sApplicationUpgrader.upgradeAllApplications(pOrg, pContextRoot, pHostAndPort);
	}
	
	/**
	 * Flag for is the User clicked the 'Continue without setup' button.
	 *  
	 * @return true if the skip check was performed
	 */
	public boolean isEntryPointSkip() {
		return sEntryPointSkip;
	}

	/**
	 * User clicked the 'Continue without setup' button.
	 * 
	 */
	public void skipEntryPoint() {
		sEntryPointSkip = true; 
	}

	/**
	 * Install an internal application if possible
	 * @param pUser
	 *            The system user installing the application 
	 * @param pOrg
	 * 			  The organization where application will be installed
	 * @param pAppId
	 *			  The target application to be installed
	 * @param pContextRoot
	 * 			  The context root of the target application that is about to install
	 * @param pUriInfo
	 * 			  The uri info created to obtain the request uri 
	 *            
	 */
	public void installInternalApplication(IUser pUser, IOrg pOrg, String pAppId, String pContextRoot, UriInfo pUriInfo) {
		// pAppId must belong to a registered internal installer, otherwise IllegalStateException
		// is thrown.
		IInternalAppInstallation installer = null;
		for (IInternalAppInstallation testInstaller : mInternalAppInstallers) {
			if (pAppId.equals(testInstaller.getApplicationId())) {
				installer = testInstaller;
				break;
			}
		}
		if (installer == null) {
			throw new IllegalStateException();
		}
		IApplication<?> app = mRootModel.getApplicationModel().getApplicationById(pOrg, pAppId);

		// Nothing is done if the application already exists.
		if (app == null) {
			InputStream contents = installer.getArchive();
			mApplicationManagementService.importApplication(contents, pUser, true, true, pUriInfo.getRequestUri(), pContextRoot);
			try {
				contents.close();
			} catch (IOException ex) {
				throw new ServicesPlatformException(ex);
			}
		}
	}

	/**
	 * Set the {@link NitroConfig}.
	 * <p>
	 * Called from IOC.
	 * 
	 * @param pNitroConfig
	 *            The {@link NitroConfig} to set.
	 */
	public void setNitroConfig(NitroConfig pNitroConfig) {
		mNitroConfig = pNitroConfig;
	}
	
	/**
	 * Remember that the HOST component was set up through auto setup.
	 */
	public void setAutoSetup() {
		sIsAutoSetup = true;
	}

	/**
	 * @return <code>true</code> if the HOST component was set up through auto setup
	 */
	public boolean isAutoSetup() {
		return sIsAutoSetup;
	}
}
