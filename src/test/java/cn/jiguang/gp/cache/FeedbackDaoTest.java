package cn.jiguang.gp.cache;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.gp.model.Feedback;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDaoTest {
	private static Feedback feedback(int caseId, String title) {
		Feedback f = new Feedback();
		f.setCaseId(caseId);
		f.setCreationDate("2026-12-01 10:00");
		f.setTitle(title);
		return f;
	}

	@Test
	public void storesMarksAndDeletesCases() {
		FeedbackDao dao = new FeedbackDao(RuntimeEnvironment.getApplication());
		dao.insert(feedback(12, "slow"));
		dao.insert(feedback(35, "cannot connect"));
		dao.updateUnread(35, 1);
		dao.deleteByCaseId(12);

		ArrayList<Feedback> all = dao.loadAll();
		assertEquals(1, all.size());
		assertEquals(35, all.get(0).getCaseId());
		assertEquals("cannot connect", all.get(0).getTitle());
		assertEquals(1, all.get(0).getUnread());

		ArrayList<Feedback> fresh = new ArrayList<>();
		fresh.add(feedback(7, "new"));
		dao.replaceAll(fresh);
		assertEquals(7, dao.loadAll().get(0).getCaseId());
	}
}
