// Stand-in for the support library's ViewPager (not the real library): only the PageTransformer
// interface that view-pager-transforms is built against, on top of androidx's.
package android.support.v4.view;

public final class ViewPager {
    private ViewPager() {}

    public interface PageTransformer extends androidx.viewpager.widget.ViewPager.PageTransformer {}
}
