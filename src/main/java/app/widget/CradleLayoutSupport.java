/*
 * Subclasses CradleAnimatorListener in this package without adding or overriding anything.
 */
package app.widget;

import com.dalrato.wfmu.widget.CradleFrameLayout;

public class CradleLayoutSupport extends CradleFrameLayout.CradleAnimatorListener {

}
