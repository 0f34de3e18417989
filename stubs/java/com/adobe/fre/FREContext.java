// Stand-in for AIR's FREContext (AIR's Java API, which no registry serves): the members this extension uses.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    private Activity atividade;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** AIR's activity, as the host handed it in. */
    public Activity getActivity() {
        return atividade;
    }

    /** Called by the host (AIR, here its stand-in) before any function runs. */
    public void setActivity(Activity atividade) {
        this.atividade = atividade;
    }
}
