/*
 * Builds an explicit Intent for the given target class in the caller's context. build only
 * delegates to createIntent and adds nothing to the Intent.
 */
package com.jalvotec.consumer.intent;

import android.content.Context;
import android.content.Intent;

public class IntentBuilder {

    public static Intent build(Context context, Class targetClass) {
        Intent intent = createIntent(context, targetClass);

        return intent;
    }

    private static Intent createIntent(Context context, Class targetClass) {
        return new Intent(context, targetClass);
    }

}
