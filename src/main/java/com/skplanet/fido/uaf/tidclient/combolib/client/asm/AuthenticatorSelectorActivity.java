/*
 * Shows one button per title and returns to the caller as soon as one is tapped.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Lists the matching authenticators (authenticatorTitles); the chosen one returns as selectedIndex. */
public class AuthenticatorSelectorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Choose how to verify");
        list.addView(title);
        // When the extra is missing, the loop does not run and only the heading is shown.
        ArrayList<String> titles = getIntent().getStringArrayListExtra("authenticatorTitles");
        for (int i = 0; titles != null && i < titles.size(); i++) {
            // A final copy of the loop counter, because the click listener must capture a value
            // that does not change.
            final int index = i;
            Button button = new Button(this);
            button.setText(titles.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedIndex is the position in the titles list. Leaving through back
                    // returns RESULT_CANCELED with no data.
                    setResult(RESULT_OK, new Intent().putExtra("selectedIndex", index));
                    finish();
                }
            });
            list.addView(button);
        }
        setContentView(list);
    }
}
