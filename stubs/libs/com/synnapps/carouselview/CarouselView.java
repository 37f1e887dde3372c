// Stand-in for the carousel library the app was built with (no registry serves it): only what SplashActivity calls.
// A paging view that asks its ViewListener for each page and moves to the next page every slide interval.
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CarouselView extends FrameLayout {

    private final ViewPager viewPager;
    private ViewListener viewListener;
    private int slideInterval = 3500;
    private int pageCount;

    private final Runnable avance = new Runnable() {
        @Override
        public void run() {
            if (pageCount > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pageCount, true);
            }
            postDelayed(this, slideInterval);
        }
    };

    /**
     * XML attributes are passed on to FrameLayout only. The library reads its own carousel
     * attributes from XML, such as the slide interval, and this stub does not.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library's view, this stub adds only the pager and draws no page indicator.
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setSlideInterval(int slideInterval) {
        this.slideInterval = slideInterval;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return CarouselView.this.pageCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View pagina = viewListener.setViewForPosition(position);
                container.addView(pagina);
                return pagina;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        removeCallbacks(avance);
        postDelayed(avance, slideInterval);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(avance);
        super.onDetachedFromWindow();
    }
}
