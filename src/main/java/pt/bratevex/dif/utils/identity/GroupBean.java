/*
 * Wraps an identity manager group as a bean of named attributes keyed on its id, so it can be
 * stored in the group cache data set, and getDataSet points back to that shared cache.
 */
package pt.bratevex.dif.utils.identity;

import java.util.List;

import org.hibernate.Session;

import pt.bratevex.dif.controller.security.objects.IDIFGroup;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.CollectionUtils;

public class GroupBean extends GenericBeanAttributes implements IBeanAttributesDataSet<GroupBean> {
	
	public static class Fields {
		public static final String DESCRIPTION     = "description";
		public static final String ID              = "id";
		public static final String NAME            = "name";
		public static final String PARENT_GROUP_ID = "parentGroupId";
	}
	
	private IDIFGroup group;
	
	/**
	 * Leaves group null, so getGroup returns null for beans made this way.
	 */
	public GroupBean() {
		
	}
	
	/**
	 * Copies id, name, description and parent group id into attributes at construction; an
	 * IdentityManagerException from any getter propagates out of the constructor.
	 */
	public GroupBean(IDIFGroup group) throws IdentityManagerException {
		this.group = group;
		// Load ALL fields
		setAttribute(Fields.ID,             group.getID());
		setAttribute(Fields.NAME,           group.getName());
		setAttribute(Fields.DESCRIPTION,    group.getDescription());
		setAttribute(Fields.PARENT_GROUP_ID,group.getParentGroupID());
	}
	
	public IDataSet<GroupBean> getDataSet() {
		// Override
		try {
			// Reads the cache without reloading: before the first load finishes this is a fresh
			// empty set, and on either exception the trace is printed and null is returned.
			return IdentityManagerCache.getGroupsCache(false);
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

	public IDIFGroup getGroup() {
		return group;
	}	

	@Override
	public List<String> getPKFields() {
		// The primary key is the single id field, which matches isCompositePK returning false.
		return CollectionUtils.toList(new String[] {Fields.ID});
	}	

	public Session getSession() {
		return null;
	}

	public boolean isCompositePK() {
		return false;
	}

}
