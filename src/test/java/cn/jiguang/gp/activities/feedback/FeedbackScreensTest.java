package cn.jiguang.gp.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import cn.jiguang.gp.AppHost;
import cn.jiguang.gp.R;
import cn.jiguang.gp.cache.FeedbackDao;
import cn.jiguang.gp.model.Feedback;
import cn.jiguang.gp.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {
	private BackendStub backend;
	private FeedbackDao dao;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		AppHost.signIn(backend, "fb" + System.nanoTime(), "pw");
		dao = new FeedbackDao(RuntimeEnvironment.getApplication());
	}

	private int write(String text) throws Exception {
		FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
		((EditText) a.findViewById(R.id.feedback_edittext)).setText(text);
		a.findViewById(R.id.feedback_submit_btn).performClick();
		assertTrue(AppHost.waitFor(() -> dao.loadAll().size() > 0 && text.equals(dao.loadAll().get(dao.loadAll().size() - 1).getTitle())));
		ArrayList<Feedback> all = dao.loadAll();
		return all.get(all.size() - 1).getCaseId();
	}

	@Test
	public void writeRefusesEmptyAndStoresCase() throws Exception {
		FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
		EditText edit = a.findViewById(R.id.feedback_edittext);
		a.findViewById(R.id.feedback_submit_btn).performClick();
		TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_content);
		assertEquals(a.getString(R.string.vpn_feedback_alert), content.getText().toString());
		edit.setText("连接很慢");
		assertTrue(((TextView) a.findViewById(R.id.feedback_text_limit)).getText().toString().startsWith("4"));
		int caseId = write("连接很慢");
		assertTrue(caseId >= 12);
		assertEquals(0, dao.loadAll().get(0).getUnread());
		// In touch mode, as a user's screen is, back before anything is typed closes the screen.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		FeedbackActivity fresh = Robolectric.setupActivity(FeedbackActivity.class);
		shadowOf(fresh).setCurrentFocus(fresh.getWindow().getCurrentFocus()); // the focus as Android reports it
		fresh.findViewById(R.id.actionbar_back).performClick();
		assertTrue(fresh.isFinishing());
		// With no view focused, back still closes the screen.
		FeedbackActivity unfocused = Robolectric.setupActivity(FeedbackActivity.class);
		shadowOf(unfocused).setCurrentFocus(null);
		unfocused.findViewById(R.id.actionbar_back).performClick();
		assertTrue(unfocused.isFinishing());
	}

	@Test
	public void listShowsCasesAndOpensThread() throws Exception {
		write("第一条");
		write("第二条");
		Activity list = Robolectric.setupActivity(FeedbackListActivity.class);
		ListView view = list.findViewById(R.id.feedback_list);
		assertEquals(2, view.getAdapter().getCount());
		shadowOf(view).performItemClick(1);
		assertEquals(FeedbackDialogActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.actionbar_right_tv).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void threadShowsRepliesMarksReadAndDeletes() throws Exception {
		int caseId = write("无法连接");
		backend.reply(caseId, "请重启应用");
		dao.updateUnread(caseId, 1);
		Activity thread = Robolectric.buildActivity(FeedbackDialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedbackDialogActivity.class).putExtra("caseid", caseId)).setup().get();
		ListView view = thread.findViewById(R.id.feedback_dialog);
		assertTrue(AppHost.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2));
		assertEquals(0, dao.loadAll().get(0).getUnread());
		thread.findViewById(R.id.actionbar_right_img).performClick();
		assertTrue(AppHost.waitFor(() -> dao.loadAll().isEmpty()));
		assertTrue(backend.requests().contains("deleteFeedback"));
		// A thread whose answer has no entries list opens empty.
		cn.jiguang.gp.access.ServiceClient.localUrl = AppHost.server("{}", new java.util.concurrent.CountDownLatch(0));
		Activity empty = Robolectric.buildActivity(FeedbackDialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedbackDialogActivity.class).putExtra("caseid", caseId)).setup().get();
		ListView none = empty.findViewById(R.id.feedback_dialog);
		assertTrue(AppHost.waitFor(() -> none.getAdapter() != null && none.getAdapter().getCount() == 0));
	}

	@Test
	public void syncReplacesLocalCasesAndMarksUnread() throws Exception {
		int first = write("一");
		int second = write("二");
		dao.replaceAll(new ArrayList<Feedback>());
		new FeedbackManager(RuntimeEnvironment.getApplication()).fetchFeedbacks();
		assertTrue(AppHost.waitFor(() -> dao.loadAll().size() == 2));
		backend.reply(second, "已处理");
		// The app's start asks which cases have unread replies.
		Robolectric.setupActivity(cn.jiguang.gp.activities.MainActivity.class);
		assertTrue(AppHost.waitFor(() -> dao.loadAll().get(1).getUnread() == 1));
		assertEquals(0, dao.loadAll().get(0).getUnread());
		// An answer without the case list leaves the stored cases as they are.
		java.util.concurrent.CountDownLatch open = new java.util.concurrent.CountDownLatch(0);
		cn.jiguang.gp.access.ServiceClient.localUrl = AppHost.server("{}", open);
		new FeedbackManager(RuntimeEnvironment.getApplication()).fetchFeedbacks();
		AppHost.runFor(1000);
		assertEquals(2, dao.loadAll().size());
	}
}
