/*
 * Runnable that carries one of three deferred UI actions, chosen by the constructor that built it:
 * starting a team catalog load, loading a match schedule, or submitting an entered PIN. Each
 * constructor stores its arguments in the same loosely typed fields and fixes mode. run() casts
 * the fields back to the types that constructor took, so each field means something different in
 * each mode. Every branch reaches the ContentRepository held in the host's source.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.filter.PlayerOverlayMenus;
import app.iptv.ApiClient;
import app.iptv.AsyncFetcher;
import app.iptv.ContentRepository;
import app.iptv.TeamStore;
import app.matches.MatchCallback;
import app.proxy.CallbackRunner;
import app.ui2.FocusLayoutListener;

import java.io.Serializable;
import java.util.ArrayList;

public final class DeferredAction implements Runnable {
    /**
     * Only the constructors set this, to 0, 1 or 2; run() treats any value other than 0 and 1 as
     * the PIN branch.
     */
    public final int mode;
    public final PlayerOverlayMenus host;
    public final Object callbacks;
    public final Object dialog;
    public final Object flag;
    public final Object label;
    public final Object list;
    public final Serializable texts;

    public DeferredAction(PlayerOverlayMenus host, boolean[] flag, String[] texts, ArrayList list, String[] label, Runnable[] callbacks, Dialog dialog) {
        this.mode = 0;
        this.host = host;
        this.flag = flag;
        this.texts = texts;
        this.list = list;
        this.label = label;
        this.callbacks = callbacks;
        this.dialog = dialog;
    }

    public DeferredAction(PlayerOverlayMenus host, String[] texts, ListRefresher flag, TextView label, RecyclerView list, int[] callbacks, MatchCallback dialog) {
        this.mode = 1;
        this.host = host;
        this.texts = texts;
        this.flag = flag;
        this.label = label;
        this.list = list;
        this.callbacks = callbacks;
        this.dialog = dialog;
    }

    public DeferredAction(PlayerOverlayMenus host, boolean[] flag, StringBuilder texts, TextView label, Dialog dialog, Runnable list, final CallbackRunner callbacks) {
        this.mode = 2;
        this.host = host;
        this.flag = flag;
        this.texts = texts;
        this.label = label;
        this.dialog = dialog;
        this.list = list;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                boolean[] flag = (boolean[]) this.flag;
                // flag[0] makes this branch act once: once it is set, later runs return at once
                // until some other holder of the array resets it. The same array is passed on to
                // FocusLayoutListener.
                if (!flag[0]) {
                    flag[0] = true;
                    String[] query = (String[]) this.texts;
                    query[0] = "";
                    ArrayList teams = (ArrayList) this.list;
                    // The list is filled from TeamStore only when it is empty, so an already
                    // filled list is kept as it is and gains no duplicate entries.
                    if (teams.isEmpty()) {
                        teams.addAll(TeamStore.getTeams());
                    }
                    String[] filter = (String[]) this.label;
                    if ("fav".equals(filter[0])) {
                        Runnable[] callbacks = (Runnable[]) this.callbacks;
                        Runnable runnable = callbacks[0];
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                    ((ContentRepository) this.host.source).loadCatalog(false, new FocusLayoutListener((Dialog) this.dialog, flag, teams, filter, (Runnable[]) this.callbacks, query, 5));
                    return;
                }
                return;
            case 1:
                // When the favourites filter is active, no schedule is fetched; the list refresher
                // redraws instead.
                if ("fav".equals(((String[]) this.texts)[0])) {
                    ((ListRefresher) this.flag).run();
                    return;
                }
                TextView textView = (TextView) this.label;
                textView.setText("Carregando agenda esportiva...");
                textView.setVisibility(View.VISIBLE);
                ((RecyclerView) this.list).setVisibility(View.GONE);
                ((ContentRepository) this.host.source).loadMatches(((int[]) this.callbacks)[0], false, (MatchCallback) this.dialog);
                return;
            default:
                boolean[] flag2 = (boolean[]) this.flag;
                if (!flag2[0]) {
                    StringBuilder sb = (StringBuilder) this.texts;
                    // The PIN is read before flag2[0] is set. The same builder goes to the
                    // FocusLayoutListener with mode 7, while AsyncFetcher gets this action, the
                    // PIN string and mode 3.
                    String pin = sb.toString();
                    flag2[0] = true;
                    TextView textView2 = (TextView) this.label;
                    textView2.setText("Verificando PIN...");
                    ApiClient client = ((ContentRepository) this.host.source).client;
                    FocusLayoutListener uiHelper = new FocusLayoutListener(flag2, (Dialog) this.dialog, (Runnable) this.list, sb, (CallbackRunner) this.callbacks, textView2, 7);
                    client.submitTask(new AsyncFetcher(this, pin, 3), uiHelper);
                    return;
                }
                return;
        }
    }
}
