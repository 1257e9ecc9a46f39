/*
 * A Presentation dialog shows a TerminalScene on the external display. The scene is created in the
 * constructor from the presentation's own context, which carries that display's metrics. The field
 * is package-visible so the controller can configure the scene before the dialog is shown.
 */
package com.brivero.next.coreterminal;

import android.app.Activity;
import android.app.Presentation;
import android.os.Bundle;
import android.view.Display;

/**
 * The terminal scene on an external display. HdmiController owns its life: it shows it on takeover
 * and dismisses it on teardown.
 */
final class TerminalPresentation extends Presentation {
    final TerminalScene scene;

    TerminalPresentation(Activity activity, Display display, TerminalScene.Actions actions) {
        super(activity, display);
        // The scene is built at once, against the external display's context, because
        // HdmiController configures it before show().
        scene = new TerminalScene(getContext(), actions);
        // Back on the external display must not dismiss the presentation behind the controller's
        // back: the phone would stay dimmed and pinned with nothing on the display.
        setCancelable(false);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // onCreate attaches the scene already built rather than making a new one, so any
        // configuration applied before show() is kept.
        setContentView(scene);
    }
}
