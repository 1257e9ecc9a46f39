/*
 * Shows a list of three documentation titles and, when one is picked, opens a scrollable dialog
 * with selectable text. The dialog shows a loading message until a daemon thread has read the
 * matching asset as UTF-8, and then the text is posted back to the UI thread.
 */
package com.brivero.next.coreterminal;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class TerminalDocsPanel {
  private final Context context;
  private final TerminalDialogs dialogs;

  TerminalDocsPanel(Context context, TerminalDialogs dialogs) {
    this.context = context;
    this.dialogs = dialogs;
  }

  void show() {
    var titles = new String[] {
        context.getString(R.string.terminal_docs_functions),
        context.getString(R.string.terminal_docs_pc),
        context.getString(R.string.terminal_docs_agent)
    };
    // Keep this array in the same order as titles, because the click index which picks both the
    // dialog title and the asset path.
    var files = new String[] {"ai/BRIVERO-FUNCTIONS.md", "ai/BRIVERO-PC.md", "ai/BRIVERO-AGENT.md"};
    dialogs.show(new AlertDialog.Builder(context).setTitle(R.string.terminal_docs).setItems(titles, (d, which) -> {
      var view = new TextView(context);
      view.setTextIsSelectable(true);
      view.setPadding(20, 12, 20, 12);
      // This placeholder stays on screen until the reader thread posts its result.
      view.setText(R.string.terminal_session_loading);
      var scroll = new ScrollView(context);
      scroll.addView(view);
      var document = new AlertDialog.Builder(context)
          .setTitle(titles[which]).setView(scroll)
          .setPositiveButton(android.R.string.ok, null).create();
      dialogs.show(document);
      // The asset is read off the UI thread, and the thread is marked as a daemon so that it does
      // not hold up process exit.
      var reader = new Thread(() -> {
        String content;
        try (var input = context.getAssets().open(files[which]);
            var bytes = new ByteArrayOutputStream()) {
          var buffer = new byte[4096];
          int count;
          while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
          content = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
          // Any IOException, whether from opening or from reading, shows the unavailable message,
          // so the dialog never stays stuck on loading.
          content = context.getString(R.string.terminal_docs_unavailable);
        }
        // The lambda can only capture an effectively final local, and content is assigned in two
        // branches.
        var result = content;
        view.post(() -> {
          // If the user has already closed the document dialog, the text is dropped.
          if (document.isShowing()) view.setText(result);
        });
      }, "Brivero-docs");
      reader.setDaemon(true);
      reader.start();
    }).setNegativeButton(android.R.string.cancel, null).create());
  }
}
