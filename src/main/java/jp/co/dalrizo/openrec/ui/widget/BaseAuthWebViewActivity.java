package jp.co.dalrizo.openrec.ui.widget;

import jp.co.dalrizo.openrec.ui.BaseActionbarActivity;

/**
 * The auth screens' base: the same header bar as BaseActionbarActivity, which serves both names.
 */
public class BaseAuthWebViewActivity extends BaseActionbarActivity {
}
