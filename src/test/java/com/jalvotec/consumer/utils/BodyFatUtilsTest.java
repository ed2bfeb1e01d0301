/*
 * Checks BodyFatUtils against the profile stored in Prefs, where the boolean argument chooses
 * between the signed-in user and the guest profile. The age test stores birthdays in the picker's
 * format and checks that a birthday not yet reached this year costs a year. The weight test checks
 * that weight comes back as value and unit together, that a missing unit gives null, and that
 * isWeightInKg follows the unit.
 */
package com.jalvotec.consumer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvotec.common.model.UserModel;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BodyFatUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(context).setUserId("u1");

    /** As the birthday picker stores it: "year month day", the month zero-based. */
    private static String birthday(LocalDate date) {
        // For 15 March 2000 this gives "2000 2 15", because getMonthOfYear is 1-based and 1 is
        // subtracted.
        return date.getYear() + " " + (date.getMonthOfYear() - 1) + " " + date.getDayOfMonth();
    }

    @Test
    public void ageCountsWholeYearsFromTheZeroBasedMonth() {
        LocalDate today = new LocalDate();
        UserModel user = new UserModel();
        user.setBirthday(birthday(today.minusYears(30)));
        prefs.setUserModel(user);
        // The guest turns 30 tomorrow, so the guest is still 29 today. The user, born exactly 30
        // years ago today, already counts as 30.
        prefs.setBodyFatGuestProfile("FEMALE", birthday(today.plusDays(1).minusYears(30)), "1.60 M", "55.0 KG");

        assertEquals(30, BodyFatUtils.getAge(context, false));
        assertEquals(29, BodyFatUtils.getAge(context, true));
    }

    @Test
    public void weightIsTheUsersOrTheGuestsValueWithItsUnit() {
        UserModel user = new UserModel();
        user.setWeight("70.5");
        prefs.setUserModel(user);
        // The user has a weight but no unit yet, and the test expects null in that case rather
        // than the bare number.
        assertNull(BodyFatUtils.getWeight(context, false));

        user.setWeightUnit("KG");
        prefs.setUserModel(user);
        prefs.setBodyFatGuestProfile("MALE", "1990 0 15", "5.11 FT", "150.0 LBS");
        assertEquals("70.5 KG", BodyFatUtils.getWeight(context, false));
        assertTrue(BodyFatUtils.isWeightInKg(context, false));
        assertEquals("150.0 LBS", BodyFatUtils.getWeight(context, true));
        assertFalse(BodyFatUtils.isWeightInKg(context, true));
    }
}
