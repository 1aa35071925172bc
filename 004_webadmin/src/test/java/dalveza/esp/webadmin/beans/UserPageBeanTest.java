/*
 * JUnit tests for UserPageBean paging over five fixture lists of 0, 1, 2, 30 and 50 users, all at
 * the default page size of 15. setUp refills the shared static lists before each test, and the
 * helper methods compute the expected last and next page independently of the bean.
 */
package dalveza.esp.webadmin.beans;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class UserPageBeanTest extends TestCase
{	
	static List<CombinedLoginSessionBean> zeroUsers = new ArrayList<CombinedLoginSessionBean>();
	static List<CombinedLoginSessionBean> oneUsers = new ArrayList<CombinedLoginSessionBean>();
	static List<CombinedLoginSessionBean> twoUsers = new ArrayList<CombinedLoginSessionBean>();
	static List<CombinedLoginSessionBean> thirtyUsers = new ArrayList<CombinedLoginSessionBean>();
	static List<CombinedLoginSessionBean> fiftyUsers = new ArrayList<CombinedLoginSessionBean>();
	static List[] fixtures = {zeroUsers, oneUsers, twoUsers, thirtyUsers, fiftyUsers};

	public void setUp()
	{
		// The lists are static and shared, so they are cleared first; otherwise each test would
		// append to what earlier tests left.
		for (List users : fixtures) users.clear();
		// One loop fills all lists: index i is added to every list whose size bound is above i,
		// and fiftyUsers receives all 50.
		for (int i = 0; i < 50; i++)
		{
			if (i < 1) oneUsers.add(new CombinedLoginSessionBean());
			if (i < 2) twoUsers.add(new CombinedLoginSessionBean());
			if (i < 30) thirtyUsers.add(new CombinedLoginSessionBean());
			fiftyUsers.add(new CombinedLoginSessionBean());
		}
	}
	
	public void testCnstr()
	{
		for (List users : fixtures)
		{
			// If pageSize is set to -1, default pageSize is 15.
			UserPageBean bean = new UserPageBean(0, -1, users);
			assertTrue(bean.getPageSize() == 15);
			int expectedLastPage = expectedLastPage(bean);
			assertTrue(bean.getLastPageNum() == expectedLastPage);
			int actualNextPageNum = bean.getNextPageNum();
			int expectedNextPageNum = expectedNextPage(bean);
			assertTrue(actualNextPageNum == expectedNextPageNum);
			assertTrue(bean.getPrevPageNum() == 0);
			assertTrue(bean.getUserCount() == users.size());
		}
	}


	public void testSetUsers()
	{
	}
	
	public void testNextPage()
	{
		for (List users : fixtures)
		{
			// If pageSize is set to -1, default pageSize is 15.
			UserPageBean bean = new UserPageBean(0, -1, users);
			final int lastPage = expectedLastPage(bean);
			// The loop runs lastPage+4 times, so stepping forward goes past the end and
			// getNextPageNum must clamp; with 50 users the bean reaches page 3 and stays there.
			for (int i = -2; i < lastPage + 2; i++)
			{
				int nextPage = bean.getNextPageNum();
				bean.setPageNum(nextPage);
				assertTrue(bean.getPageNum() == nextPage);
			}
		}
	}
	
	public void testPrevPage()
	{
		for (List users : fixtures)
		{
			// If pageSize is set to -1, default pageSize is 15.
			UserPageBean bean = new UserPageBean(0, -1, users);
			final int lastPage = expectedLastPage(bean);
			// The bean starts on page 0, so every step back must stay at 0 however many times it
			// is repeated.
			for (int i = lastPage + 2; i > -2; i--)
			{
				int prevPage = bean.getPrevPageNum();
				bean.setPageNum(prevPage);
				assertTrue(bean.getPageNum() == prevPage);
			}
		}
	}

	
	private static int expectedLastPage(UserPageBean bean)
	{
		int numUsers = bean.getUserCount();
		int quotient = numUsers/bean.getPageSize();
		int remainder = numUsers%bean.getPageSize();
		// Worked cases: 0 or 2 users give quotient 0, so last page 0; 30 users give 2 remainder 0,
		// so last page 1; 50 users give 3 remainder 5, so last page 3.
		int expectedLastPage = quotient == 0 ? 0 : remainder == 0 ? quotient-1 : quotient;
		return expectedLastPage;
	}
	

	private static int expectedNextPage(UserPageBean bean)
	{
		int currPage = bean.getPageNum();
		int lastPage = bean.getLastPageNum();
		// The next page is the current page plus one, capped at the last page; for example page 0
		// with last page 0 stays 0.
		int expectedNextPage = (currPage + 1) < lastPage ? (currPage + 1) : lastPage;
		return expectedNextPage;
	}
}
