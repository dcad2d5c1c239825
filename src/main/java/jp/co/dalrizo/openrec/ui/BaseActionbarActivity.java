package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * An Activity with the SDK's small header bar (action_bar_view) above its content: a back
 * button, which finishes the screen unless a listener is set, and a title.
 */
public class BaseActionbarActivity extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.action_bar_view, root, true);
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);
        setOnClickBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setOnClickBackButtonListener(View.OnClickListener listener) {
        findViewById(R.id.action_bar_back_button).setOnClickListener(listener);
    }

    public void setActionBarTitle(String title) {
        ((TextView) findViewById(R.id.action_bar_title_text)).setText(title);
    }
}
