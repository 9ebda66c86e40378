// A small stand-in for the Animatoo library (com.blogspot.atifsoftwares.animatoolib), written for
// this project from its callers: the transition uses the platform's fade animations.
package com.blogspot.atifsoftwares.animatoolib;

import android.app.Activity;
import android.content.Context;

public class Animatoo {

    /** Call right after startActivity or finish; the context must be the Activity. */
    public static void animateCard(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
