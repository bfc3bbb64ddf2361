/*
 * Drives the member registration screen through Robolectric. One test opens it from the member
 * tab, fills every field, picks a birth date and a photo, and checks that the new member is signed
 * in, stored and greeted by full name. The other checks that differing passwords stop registration
 * before any server call. The fill helper writes the six text fields in a fixed order, so the two
 * tests differ only in the password pair.
 */
package com.garronia.module.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.User;
import com.garronia.model.da.UserDA;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends MemberHarness {

	/**
	 * ids and texts are parallel arrays read with the same index; both hold six entries, so the
	 * last two fields get the password and its confirmation.
	 */
	private static void fill(RegisterActivity screen, String password, String again) {
		int[] ids = { R.id.txtName, R.id.txtLastname, R.id.txtTelephone, R.id.txtEmail, R.id.txtPassword, R.id.txtConfPassword };
		String[] texts = { "Nok", "Chaiyo", "0861112222", "nok@example.com", password, again };
		for (int i = 0; i < ids.length; i++) {
			((EditText) screen.findViewById(ids[i])).setText(texts[i]);
		}
	}

	@Test
	public void registerWithGenderBirthDateAndPhotoSignsTheNewMemberIn() throws Exception {
		openShop();
		Member01Activity member = start(Member01Activity.class, tab("Member"));
		member.registerAction(null);
		// The member screen starts registration for a result, so this intent is kept to hand the
		// result back to the member screen at the end.
		ShadowActivity.IntentForResult opened = shadowOf(member).getNextStartedActivityForResult();
		RegisterActivity screen = start(RegisterActivity.class, opened.intent);

		fill(screen, "bird2026", "bird2026");
		((RadioGroup) screen.findViewById(R.id.rdoGender)).check(R.id.rdoGenderFemale);
		((CheckBox) screen.findViewById(R.id.chkSpecifyBirthday)).setChecked(true);
		Button dob = (Button) screen.findViewById(R.id.btnDOB);
		dob.performClick();
		// Idling the main looper lets the click post the date picker before the test reads it as
		// the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May; the button then reads May 20, 1998
		// and the member's stored date is 1998-05-20.
		picker.updateDate(1998, 4, 20);
		ok(picker);
		assertEquals("May 20, 1998", dob.getText().toString());
		screen.changeProfileAction(null);
		pickPhoto(screen);

		screen.registerAction(null);
		AlertDialog done = alertShown();
		assertEquals("Registration successful", shadowOf(done).getTitle().toString());
		ok(done);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		User user = ApplicationInstance.user;
		assertEquals("1998-05-20", user.dob);
		// Checking the female radio button gives sex 2.
		assertEquals(2, user.sex);
		// the photo the stand-in received, stored as the new member's image
		assertTrue(user.image.mediumURL, user.image.mediumURL.endsWith("/photos/member-" + user.id + "-1.jpg"));
		assertEquals("nok@example.com", UserDA.checkLogin(app, 4).email);
		// The member screen shows the welcome name only after this result arrives.
		shadowOf(member).receiveResult(opened.intent, Activity.RESULT_OK, null);
		assertEquals("Nok Chaiyo", text(member, R.id.lblWelcome));
	}

	@Test
	public void mismatchedPasswordsAreRefused() throws Exception {
		openShop();
		RegisterActivity screen = start(RegisterActivity.class, new android.content.Intent(app, RegisterActivity.class));
		fill(screen, "bird2026", "bird2027");
		screen.registerAction(null);
		assertEquals("Password and confirm password do not match", alertMessage());
		// The backend's served list records request names, so the missing register entry shows
		// that the check ran on the device.
		assertFalse(backend.served.contains("register"));
	}
}
