package dalveza.esp.webadmin.beans;

import dalveza.esp.webadmin.helpers.LoginSessionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class is responsible for containing the current page of ESP Users
 * to be displayed on the UserPage.
 * 
 */
public class UserPageBean implements Serializable
{
	private static final long serialVersionUID = 0L;
	
	
	/**
	 * The complete list of displayed users, sorted.
	 */
	List<CombinedLoginSessionBean> allCombinedUsers;
	
	
	/**
	 * The list of displayed users, traversed page by page.
	 */
	List<CombinedLoginSessionBean> combinedUsers;

	/**
	 * The current page of displayed users.
	 */
	List<CombinedLoginSessionBean> currentPage;
	
	/**
	 * The current user sort bean.
	 */
	UserSortBean currentSortBean;


	/**
	 * The 0 based number of the current page being displayed.
	 */
	int pageNum = 0;
	
	
	/**
	 * The number of users to display per page.
	 */
	Integer pageSize = 15;
	
	
	/**
	 * The current number of pages.
	 */
	int pageCount = 0;
	
	
	/**
	 * The selected client type. (null represents "All client types").
	 */
	String clientType = null;
	
	
	/**
	 * ctor.
	 */
	public UserPageBean(int pageNum, int pageSize, List<CombinedLoginSessionBean> combinedUsers) {
		System.out.println("CREATING USERS PAGE BEAN");
		this.allCombinedUsers = combinedUsers;
		this.combinedUsers = combinedUsers;
		// This one list instance is cleared and refilled by setPageNum, so getCurrentPage always
		// hands out the same object.
		this.currentPage = new ArrayList<CombinedLoginSessionBean>(89);
		
		// A zero or negative size keeps the default of 15 users per page.
		if (pageSize > 0) this.pageSize = pageSize;
		// Must come after currentPage is created and pageSize is set, since setPageNum uses both.
		setPageNum(pageNum);
		setPageCount();
	}
		
	
	
	/**
	 * Sort the list of users by the specified column and direction.
	 */
	public void sortUsersBy(LoginSessionManager.SortColumn column, boolean ascending) {
		// Sorts combinedUsers in place. When not culled, that is the same list as
		// allCombinedUsers, so the full list is reordered too. While culled, only the copy is
		// sorted. Page 0 is then refilled from the new order.
		LoginSessionManager.getInstance().sort(this.combinedUsers, column, ascending);
		setPageNum(0);
	}
	
	
	/**
	 * Cull the list of users by the specified column.
	 */
	public void cullUsersBy(LoginSessionManager.SortColumn column, String value) {
		// Culling works on a copy so allCombinedUsers keeps every user for a later uncull or
		// recull.
		combinedUsers = new ArrayList<CombinedLoginSessionBean>(allCombinedUsers); // Make a copy of the list
		LoginSessionManager.getInstance().cull(combinedUsers, column, value);		
		setPageCount();
		setPageNum(0); // go to first page when culling
	}
	
	
	/**
	 * Remove any culling.
	 */
	public void uncullUsers() {
		// Shares the full list again, so later sorts reorder it directly.
		combinedUsers = allCombinedUsers;
		setPageCount();
		setPageNum(0);
	}
	
	
	/**
	 * Set the user list.
	 * 
	 * Warning: This method does not do sorting or culling.
	 * 
	 * @param combinedUsers
	 */
	public void setUsers(List<CombinedLoginSessionBean> combinedUsers) {
		// Both fields hold the caller's list itself, so a later sort reorders the caller's list.
		this.allCombinedUsers = combinedUsers;
		this.combinedUsers = combinedUsers;
		setPageCount();
		setPageNum(0);
	}
	
	
	/**
	 * Get all the users.
	 * 
	 * @return all the users.
	 */
	public List<CombinedLoginSessionBean> getUsers() {
		return this.combinedUsers;
	}
	
	
	/**
	 * Get the current page of entries to display.
	 * 
	 * @return the current page of entries to display.
	 */
	public List<CombinedLoginSessionBean> getCurrentPage() {
		return this.currentPage;
	}

	
	/**
	 * Get the 0 based number of the current page.
	 * 
	 * @return the 0 based number of the current page.
	 */
	public int getPageNum() {
		return this.pageNum;
	}


	/**
	 * Sets the 0 based number of the current page.
	 * 
	 * @param pageNum the 0 based number of the current page.
	 */
	public void setPageNum(int pageNum) {
		if (pageNum < 0) pageNum = 0; // don't allow negative page numbers
		this.pageNum = pageNum;
        
        this.currentPage.clear();
        
        // Example: 50 users, page size 15, page 3 gives indices 45 to min(60, 50) = 50, which is 5
        // users. A start index past the list size makes subList throw IndexOutOfBoundsException.
        // Page 0 always works, even for an empty list.
        int fromPos = getPageNum() * getPageSize();
        int toPos = Math.min(fromPos + getPageSize(), this.combinedUsers.size());
        
        this.currentPage.addAll(this.combinedUsers.subList(fromPos, toPos));
	}


	/**
	 * Get the total number of pages.
	 * @return the total number of pages.
	 */
	public int getPageCount() {
		return this.pageCount;
	}
	
	
	/**
	 * Set the total number of pages.
	 */
	private void setPageCount() {
		int numUsers = getUserCount();
		// Rounds up. 50 users at 15 per page gives 3 remainder 5, so 4 pages. 30 users gives
		// exactly 2 pages, and 0 users gives 0. The constructor and setPageSize keep the size at 1
		// or more, so this never divides by zero.
		int quotient = numUsers / getPageSize();
		int remainder = numUsers % getPageSize();
		this.pageCount = remainder == 0 ? quotient : quotient + 1;
	}
	
	
	/**
	 * Get the total user count.
	 * 
	 * @return the total user count.
	 */
	public int getUserCount() {
		return this.combinedUsers.size();
	}


	/**
	 * Get the page size (number of users per page).
	 * 
	 * @return the page size (number of users per page).
	 */
	public Integer getPageSize() {
		return this.pageSize;
	}


	/**
	 * Set the page size (number of users per page).
	 * 
	 * Note: This method also re-sets the page num to 0.
	 * 
	 * @param pageSize the page size (number of users per page).
	 */
	public void setPageSize(Integer pageSize) {
		// Clamping to 1 keeps the page size usable as a divisor in setPageCount.
		if (pageSize < 1)
			pageSize = 1;

		this.pageSize = pageSize;
		setPageNum(0); // goto first page
		
		setPageCount();
	}

	
	/**
	 * A convenience getter for the selected client type.
	 */
	public String getClientType() {
		return this.clientType;
	}
	
	
	/**
	 * A convenience setter for the selected client type.
	 * @param clientType
	 */
	public void setClientType(String clientType) {
		this.clientType = clientType;
	}
	
	
	/**
	 * Get the page previous to the current page number.  
	 * If the current page number is 0, then 0 is returned.
	 * 
	 * @return the previous page number.
	 */
	public int getPrevPageNum() {
		int retVal = getPageNum() - 1;
		if (retVal < 0) retVal = 0;
		return retVal;
	}
	
	
	/**
	 * Get the next page number based off the current page number.
	 * 
	 * If the current page number is equal to or greater than the 
	 * update total number of pages, the last page of the result 
	 * set is returned instead.
	 * 
	 * If the total number of pages is 0 then the page number is 0.
	 * 
	 * @return the next page number.
	 */
	public int getNextPageNum() {
		int retVal = getPageNum() + 1;
		// With 0 pages this yields -1, which the next line raises to 0.
		if (retVal >= getPageCount()) retVal = getPageCount() - 1;
		if (retVal < 0) retVal = 0;
		return retVal;
	}
	
	
	/**
	 * Get the last page number based off the last page of the result
	 * set.
	 * 
	 * If the total number of pages is 0 then the page number is 0.
	 * 
	 * @return the last page number.
	 */
	public int getLastPageNum() {
		int retVal = getPageCount() - 1;
		if (retVal < 0) retVal = 0;
		return retVal;
	}
	

	/**
	 * Get the current table sort bean.
	 */
	public UserSortBean getCurrentSortBean() {
		return currentSortBean;
	}

	/**
	 * Set the current table sort bean.
	 * 
	 * @param currentSortBean
	 */
	public void setCurrentSortBean(UserSortBean currentSortBean) {
		this.currentSortBean = currentSortBean;
	}
	
	
}
