/*
 * Wraps an identity manager user as a bean of named attributes keyed on its id, so it can be
 * stored in the user cache data set, and getDataSet points back to that shared cache.
 */
package pt.bratevex.dif.utils.identity;

import java.util.List;

import org.hibernate.Session;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.CollectionUtils;

public class UserBean extends GenericBeanAttributes implements IBeanAttributesDataSet<UserBean> {
	
	public static class Fields {
		public static final String EMAIL      = "email";
		public static final String ID         = "id";
		public static final String NAME       = "name";
		public static final String NICK       = "nick";
		public static final String PROFILE_ID = "profileId";		
	}
	
	private IDIFUser user;
	
	/**
	 * Leaves user null, so getUser returns null for beans made this way.
	 */
	public UserBean() {
		
	}
	
	/**
	 * Copies id, name, nick, email and profile id into attributes at construction; an
	 * IdentityManagerException from any getter propagates out of the constructor.
	 */
	public UserBean(IDIFUser user) throws IdentityManagerException {
		this.user = user;
		// Load ALL fields
		setAttribute(Fields.ID,        user.getID());
		setAttribute(Fields.NAME,      user.getName());
		setAttribute(Fields.NICK,      user.getNick());
		setAttribute(Fields.EMAIL,     user.getEmail());
		setAttribute(Fields.PROFILE_ID,user.getProfileID());
	}
	
	public IDataSet<UserBean> getDataSet() {
		// Override
		try {
			// Reads the cache without reloading: before the first load finishes this is a fresh
			// empty set, and on either exception the trace is printed and null is returned.
			return IdentityManagerCache.getUsersCache(false);
		} catch (IdentityManagerException e) {
			e.printStackTrace();
		} catch (DataSetException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getDescriptionField() {
		return Fields.NAME;
	}

	@Override
	public List<String> getPKFields() {
		// The primary key is the single id field, which matches isCompositePK returning false.
		return CollectionUtils.toList(new String[] {Fields.ID});
	}

	public Session getSession() {
		return null;
	}

	public IDIFUser getUser() {
		return user;
	}

	public boolean isCompositePK() {
		return false;
	}

}
