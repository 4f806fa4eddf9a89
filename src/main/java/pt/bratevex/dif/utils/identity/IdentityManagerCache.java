/*
 * Keeps in-memory copies of all identity manager groups and users as data sets, each held in a
 * static field that a loader replaces whole. Loads run on their own threads; a trigger starts one
 * only if none is running and can wait for it. The getters either force a waited reload or, when
 * nothing is loaded yet, start one in the background. The inner recurrent job refreshes both
 * caches at an interval taken from the general configuration.
 */
package pt.bratevex.dif.utils.identity;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFGroup;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.jobs.RecurrentJob;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class IdentityManagerCache {
	
	/**
	 * As a non-static inner class it can only be constructed with an enclosing
	 * IdentityManagerCache instance.
	 */
	public class RefreshIdentityCacheJob extends RecurrentJob {

		public RefreshIdentityCacheJob() {
			super("System (DIF)", "Identity Manager: User/Group Cache Job");
			setDescription("Will update the Identity Manager user and group cache");
		}

		@Override
		protected boolean executeEachTime() throws Exception {
			// Each reload is waited for, so the users reload starts only after the groups reload
			// has ended.
			triggerBackgroundGroupsReload(true);
			triggerBackgroundUsersReload(true);
			return true;
		}

		@Override
		protected Long getDefaultRunIntervalInSeconds() {
			return DIFGeneralConfigurationParameters.getInstance().getSecondsForIdentityManagerCacheReload();
		}
		
	}	
	
	/**
	 * Null until the first group load completes; after that it is never null again, because the
	 * loader assigns it only after filling a temporary set.
	 */
	private static ListDataSet<GroupBean> groupsCache = null;
	
	private static Thread groupsReloadThread  = null;
	private static ListDataSet<UserBean> usersCache   = null;
	private static Thread usersReloadThread   = null;
	
	/**
	 * While usersCache is null, getUsersCache(false) hands back a new empty set, so the bean goes
	 * there and not into the cache; a later reload also replaces the whole set with what the
	 * identity manager returns.
	 */
	public static void addUserToCache(IDIFUser newUser) throws IdentityManagerException, DataSetException {
		getUsersCache(false).insert(new UserBean(newUser));
	}

	private static AttributeDefinition getAttributeDefinition(String fieldName) {
		return new AttributeDefinition(fieldName, String.class).setDescription(StringUtils.camelCaseToString(fieldName));
	}
	
	/**
	 * With reload, waits for a groups load and returns groupsCache, which keeps its old value,
	 * possibly null, if that load threw. Without reload, an empty cache starts a background load
	 * and a new empty set is returned at once; an interrupt is printed and ignored.
	 */
	public static ListDataSet<GroupBean> getGroupsCache(boolean reload) throws IdentityManagerException, DataSetException {		
		if (reload) {
			try {
				triggerBackgroundGroupsReload(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			if (groupsCache == null) { // Just in case!...
				try {
					triggerBackgroundGroupsReload(false);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return new ListDataSet<GroupBean>(GroupBean.class, GroupBean.Fields.ID);
			}
		}
		return groupsCache;
	}

	public static ListDataSet<UserBean> getUsersCache(boolean reload) throws IdentityManagerException, DataSetException {		
		if (reload) {
			try {
				triggerBackgroundUsersReload(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			if (usersCache == null) { // Just in case!...
				try {
					triggerBackgroundUsersReload(false);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return new ListDataSet<UserBean>(UserBean.class, UserBean.Fields.ID);
			}
		}
		return usersCache;
	}
	
	/**
	 * Static synchronized methods share the class lock, so group and user loads take turns. The
	 * temporary set's detectAttributeDefinition is overridden to fix the four String attributes in
	 * a case-insensitive map. An exception leaves groupsCache unchanged and reaches the thread's
	 * run, which prints it.
	 */
	private synchronized static void loadGroupsFromIdentityManager() throws IdentityManagerException, DataSetException {
		Chronometer crono = new Chronometer();
		crono.start();
		DIFLogger.getLogger().debug("IdentityCache: Loading group cache to RAM");
		
		IIdentityManager manager = (IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
				
		ListDataSet<GroupBean> tempGroupsCache = new ListDataSet<GroupBean>(GroupBean.class, GroupBean.Fields.ID) {
			@Override
			protected void detectAttributeDefinition() {
				CaseInsensitiveHashMap<AttributeDefinition> tempDef = new CaseInsensitiveHashMap<AttributeDefinition>();
				tempDef.put(GroupBean.Fields.ID, getAttributeDefinition(GroupBean.Fields.ID));
				tempDef.put(GroupBean.Fields.NAME, getAttributeDefinition(GroupBean.Fields.NAME));
				tempDef.put(GroupBean.Fields.DESCRIPTION, getAttributeDefinition(GroupBean.Fields.DESCRIPTION));
				tempDef.put(GroupBean.Fields.PARENT_GROUP_ID, getAttributeDefinition(GroupBean.Fields.PARENT_GROUP_ID));
				this.attributesDefinition = tempDef;
			}
		};

		for (IDIFGroup group: manager.getAllGroups()) {
			tempGroupsCache.insert(new GroupBean(group));
		}
		
		groupsCache = tempGroupsCache;
		crono.end();
		DIFLogger.getLogger().info("IdentityCache: Loading group cache to RAM: Cache reload in " + crono.getTimePassedAsFormattedString() + " (" + tempGroupsCache.size() + " groups)");
	}
	
	/**
	 * Mirrors the group loader for the five user fields and takes the same class lock, so it waits
	 * for any group load in progress.
	 */
	private synchronized static void loadUsersFromIdentityManager() throws IdentityManagerException, DataSetException {
		Chronometer crono = new Chronometer();
		crono.start();
		DIFLogger.getLogger().debug("IdentityCache: Loading user cache to RAM");
		
		IIdentityManager manager = (IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
				
		ListDataSet<UserBean> tempUsersCache = new ListDataSet<UserBean>(UserBean.class, UserBean.Fields.ID) {
			@Override
			protected void detectAttributeDefinition() {
				CaseInsensitiveHashMap<AttributeDefinition> tempDef = new CaseInsensitiveHashMap<AttributeDefinition>();
				tempDef.put(UserBean.Fields.ID, getAttributeDefinition(UserBean.Fields.ID));
				tempDef.put(UserBean.Fields.NAME, getAttributeDefinition(UserBean.Fields.NAME));
				tempDef.put(UserBean.Fields.NICK, getAttributeDefinition(UserBean.Fields.NICK));
				tempDef.put(UserBean.Fields.EMAIL, getAttributeDefinition(UserBean.Fields.EMAIL));
				tempDef.put(UserBean.Fields.PROFILE_ID, getAttributeDefinition(UserBean.Fields.PROFILE_ID));
				this.attributesDefinition = tempDef;
			}
		};

		for (IDIFUser user: manager.getAllUsers()) {
			tempUsersCache.insert(new UserBean(user));
		}
		
		usersCache = tempUsersCache;
		crono.end();
		DIFLogger.getLogger().info("IdentityCache: Loading user cache to RAM: Cache reload in " + crono.getTimePassedAsFormattedString() + " (" + tempUsersCache.size() + " users)");
	}
	
	/**
	 * A new thread starts only when none exists or the last one has finished, so a second caller
	 * during a load joins the running thread instead of starting another; without waiting, this
	 * returns at once.
	 */
	public static void triggerBackgroundGroupsReload(boolean waitSynchronously) throws InterruptedException {
		if ((groupsReloadThread == null) || !groupsReloadThread.isAlive()) {

			groupsReloadThread = new Thread() {
				
				@Override
				public void run() {
					try {
						loadGroupsFromIdentityManager();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			groupsReloadThread.start();
		}
		if (waitSynchronously) {
			groupsReloadThread.join();
		}
	}
	
	/**
	 * Same scheme as the groups trigger with its own thread field, so both kinds of thread can
	 * exist together, though the shared lock makes their loads run one after the other.
	 */
	public static void triggerBackgroundUsersReload(boolean waitSynchronously) throws InterruptedException {
		if ((usersReloadThread == null) || !usersReloadThread.isAlive()) {

			usersReloadThread = new Thread() {
				
				@Override
				public void run() {
					try {
						loadUsersFromIdentityManager();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			usersReloadThread.start();
		}
		if (waitSynchronously) {
			usersReloadThread.join();
		}
	}
	
}
