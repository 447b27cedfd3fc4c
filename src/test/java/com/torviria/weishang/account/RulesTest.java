package com.torviria.weishang.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torviria.weishang.bean.CityInfo;
import com.torviria.weishang.bean.ProductType;
import com.torviria.weishang.common.ToolsUtil;
import com.torviria.weishang.db.ToDoDatabaseHelper;

/** The input checks of the account screens and the local database built from the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void phonePasswordAndEmailChecks() {
		assertTrue(ToolsUtil.isMobileNO("13812345678"));
		// A number starting with 12 is refused, and so are ten digits and digits split by spaces.
		assertFalse(ToolsUtil.isMobileNO("12812345678"));
		assertFalse(ToolsUtil.isMobileNO("1381234567"));
		assertFalse(ToolsUtil.isMobileNO("138 1234 5678"));

		assertTrue(ToolsUtil.isPassWord("abc_123"));
		// Letters, digits and underscore pass; a space or Chinese characters fail.
		assertFalse(ToolsUtil.isPassWord("abc 123"));
		assertFalse(ToolsUtil.isPassWord("密码abc123"));

		assertTrue(ToolsUtil.isEmail("chen.san@example.com.cn"));
		// A domain without a dot, a doubled @ and a space in the name all fail.
		assertFalse(ToolsUtil.isEmail("chen@example"));
		assertFalse(ToolsUtil.isEmail("chen@@example.com"));
		assertFalse(ToolsUtil.isEmail("chen san@example.com"));
	}

	@Test
	public void nameAndWeixingChecks() {
		assertTrue(ToolsUtil.isConentHasNoSpace("陈三"));
		// A space or a < fails the no-space check.
		assertFalse(ToolsUtil.isConentHasNoSpace("陈 三"));
		assertFalse(ToolsUtil.isConentHasNoSpace("<b>陈三"));
		assertTrue(ToolsUtil.isConentHasSpace("新款 连衣裙"));
		// Spaces pass isConentHasSpace, but an apostrophe does not.
		assertFalse(ToolsUtil.isConentHasSpace("it's"));
		assertTrue(ToolsUtil.isConentHasNoSpaceCH("chen_san-1"));
		// The CH check takes ASCII letters, digits, underscore and hyphen, and refuses Chinese.
		assertFalse(ToolsUtil.isConentHasNoSpaceCH("陈三"));
	}

	@Test
	public void productClassesOfTheShippedDataOnThreeLevels() {
		ToDoDatabaseHelper db = new ToDoDatabaseHelper(RuntimeEnvironment.getApplication());
		db.open();
		try {
			List<ProductType> top = db.queryFristType();
			// There are more than seven top-level classes, and the first holds a short list of its
			// sub-classes as text.
			assertTrue(top.size() > 7);
			assertEquals("女装", top.get(0).getProductClassName());
			assertEquals("连衣裙,T恤,外套", top.get(0).getDetial());
			// Three levels: top class 1, its child 101, and 101's own children.
			assertEquals("1", db.getProductById("101").getParentId());
			assertEquals("雪纺连衣裙", db.queryLevelType("101").get(0).getProductClassName());
			// the newest-first order and the table's own order agree for every parent
			List<String> parents = new ArrayList<>();
			// null stands for the top level, whose classes have no parent.
			parents.add(null);
			// The bound is read again on each pass, and each level's ids are appended, so the walk
			// goes breadth first and stops once the leaves add nothing.
			for (int i = 0; i < parents.size(); i++) {
				List<ProductType> ordered = db.queryLevelType(parents.get(i));
				List<ProductType> unordered = db.queryproductTypeById(parents.get(i));
				assertEquals(ids(ordered), ids(unordered));
				parents.addAll(ids(ordered));
			}
			// Counts the null entry plus more than 39 classes.
			assertTrue(parents.size() > 40);
		} finally {
			db.close();
		}
	}

	@Test
	public void citiesSortedByInitialAndFoundByName() {
		ToDoDatabaseHelper db = new ToDoDatabaseHelper(RuntimeEnvironment.getApplication());
		db.open();
		try {
			List<CityInfo> all = db.queryCity();
			for (int i = 1; i < all.size(); i++) {
				// Neighbours are compared in pairs, with equal letters allowed, so the list must
				// be in ascending letter order.
				assertTrue(all.get(i - 1).getSortLetters().compareTo(all.get(i).getSortLetters()) <= 0);
			}
			List<String> names = new ArrayList<>();
			// The name search returns the four cities whose names contain 州, in this order.
			for (CityInfo c : db.queryCity("州")) {
				names.add(c.getAreaName());
			}
			assertEquals("[广州, 杭州, 苏州, 郑州]", names.toString());
		} finally {
			db.close();
		}
	}

	private static List<String> ids(List<ProductType> types) {
		List<String> ids = new ArrayList<>();
		for (ProductType t : types) {
			ids.add(t.getId());
		}
		return ids;
	}
}
