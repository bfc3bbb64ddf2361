/*
 * Signs in, opens the edit screen through the member screen's action, and checks the prefilled
 * name, gender and date of birth. It then changes the telephone, picks a new photo and submits.
 * Afterwards the in-memory user and the user read back through UserDA must both carry the change.
 */
package com.garronia.module.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.da.UserDA;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileActivityTest extends MemberHarness {

	@Test
	public void editShowsTheProfileAndSavesChangesWithANewPhoto() throws Exception {
		openShop();
		// Keeps the photo URL from before the edit, to show later that the upload replaced it.
		String photo = signIn("somchai@example.com", "member123").image.mediumURL;
		Member01Activity member = start(Member01Activity.class, tab("Member"));
		member.editProfileAction(null);
		EditProfileActivity screen = start(EditProfileActivity.class, shadowOf(member).getNextStartedActivity());

		EditText name = (EditText) screen.findViewById(R.id.txtName);
		assertEquals("Somchai", name.getText().toString());
		assertEquals(R.id.rdoGenderMale, ((RadioGroup) screen.findViewById(R.id.rdoGender)).getCheckedRadioButtonId());
		// The date is shown as "Mar 15, 1990", but after saving it is kept as "1990-03-15".
		assertEquals("Mar 15, 1990", ((Button) screen.findViewById(R.id.btnDOB)).getText().toString());

		((EditText) screen.findViewById(R.id.txtTelephone)).setText("0800000000");
		screen.changeProfileAction(null);
		// pickPhoto must follow changeProfileAction, which starts the photo choice that pickPhoto
		// answers.
		pickPhoto(screen);
		screen.submitAction(null);
		AlertDialog done = alertShown();
		assertEquals("Your profile has been updated.", shadowOf(done).getMessage().toString());
		ok(done);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		assertEquals("0800000000", ApplicationInstance.user.telephone);
		assertEquals("1990-03-15", ApplicationInstance.user.dob);
		assertNotEquals(photo, ApplicationInstance.user.image.mediumURL);
		// Reading the user back through UserDA shows the new telephone was also written to
		// storage, not only to the cached user.
		assertEquals("0800000000", UserDA.checkLogin(app, 4).telephone);
	}
}
