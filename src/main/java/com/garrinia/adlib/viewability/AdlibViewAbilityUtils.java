/*
 * Estimates how much of an Android view is visible on screen, in pixels or as a percentage of its
 * full size. Each entry point first collects the views drawn after the target: the later siblings
 * of the target and of each of its ancestors. It then takes the target's globally visible area and
 * subtracts the single largest overlap with any of those views. A separate helper walks up the
 * parent chain and describes the target's ancestry as a JSON array of strings.
 */
package com.garrinia.adlib.viewability;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class AdlibViewAbilityUtils {
    /**
     * 노출율 계산(pixel)
     *
     * @param view : 해당뷰
     */
    public static int getViewAbilityWithPixel(final View view) {
        // A null view, or one that is not shown because it or an ancestor is not visible or it is
        // not attached, counts as 0.
        if (view == null) {
            return 0;
        }

        if (!view.isShown()) {
            return 0;
        }

        try {
            // target 뷰 위에 그려지는 뷰 수집
            ArrayList<View> itemList = new ArrayList<View>();
            findView(view, itemList);

            // target 뷰의 면적
            float targetViewArea = getViewVisibilityPixel(view);
            float maxOverlap = 0;
            for (View item : itemList) {
                // 가장 크게 겹치는 면적
                float overlap = calculateOverlapPixel(view, item);
                if (maxOverlap < overlap) {
                    maxOverlap = overlap;
                }
            }

            // Only the single largest overlap is subtracted, not the sum: a visible area of 20000
            // px with overlaps of 4000 and 6000 gives 14000.
            return (int) (targetViewArea - maxOverlap);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 노출율 계산(%)
     *
     * @param view : 해당뷰
     */
    public static int getViewAbilityWithPercent(final View view) {
        if (view == null) {
            return 0;
        }

        if (!view.isShown()) {
            return 0;
        }

        try {
            // target 뷰 위에 그려지는 뷰 수집
            ArrayList<View> itemList = new ArrayList<View>();
            findView(view, itemList);

            // target 뷰의 노출 비율
            float targetViewPercent = getViewVisibilityPercentage(view);
            float maxOverlap = 0;
            for (View item : itemList) {
                // 가장 크게 겹치는 비율
                float overlap = calculateOverlapPercentage(view, item);
                if (maxOverlap < overlap) {
                    maxOverlap = overlap;
                }
            }

            // For a 200x100 view with 200x50 visible and a later sibling covering 200x20 of it,
            // the result is 50 - 20 = 30, truncated toward zero by the int cast.
            return (int) (targetViewPercent - maxOverlap);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 노출율 계산(pixel)
     *
     * @param view : 해당뷰
     */
    public static int getViewVisibilityPixel(View view) {
        Rect rect = new Rect();

        // getGlobalVisibleRect returns false when no part is visible, which gives 0; otherwise the
        // rect is the clipped on-screen part, so the product counts visible pixels, not the full
        // size.
        if (view.getGlobalVisibleRect(rect)) {
            return (int) ((float) rect.width() * rect.height());
        }

        return 0;
    }

    /**
     * 노출율 계산(%)
     *
     * @param view : 해당뷰
     */
    public static float getViewVisibilityPercentage(View view) {
        Rect rect = new Rect();

        if (view.getGlobalVisibleRect(rect)) {
            // Divides the visible rect's area by the view's full laid-out width times height;
            // 200x50 visible of 200x100 gives 50.0.
            return ((float) rect.width() * rect.height())
                    / ((float) view.getWidth() * view.getHeight()) * 100;
        }

        return 0.0f;
    }

    public static String getViewHierarchyJsonArrayString(View targetView, Context context) {
        try {
            JSONArray hierarchyList = new JSONArray();
            String ctxName = "";
            String viewName = "";
            String resName = "";

            ArrayList<View> parents = new ArrayList<>();
            getParentViewHierarchy(targetView, parents);

            for (View view : parents) {
                try {
                    ctxName = view.getContext().getClass().getName();
                    viewName = view.getClass().getName();
                    // getResourceName throws NotFoundException when the id has no resource name,
                    // as for a view without an id; ctxName and viewName are already set for this
                    // view by then, so only resName falls back to empty.
                    resName = context.getResources().getResourceName(view.getId());
                } catch (Resources.NotFoundException e) {
                    // 잘 힘들지만 name 이 없는 케이스도 있어 catch 처리
                    resName = "";
                }

                // Entries run from the target upward, each being the context class, view class and
                // resource name joined by '&'.
                String hierarchyStr = ctxName + "&" + viewName + "&" + resName;
                hierarchyList.put(hierarchyStr);
            }
            return hierarchyList.toString();
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Recursively adds targetView and each ancestor whose own parent is also a View; the topmost
     * view is left out and recursion stops there.
     */
    private static void getParentViewHierarchy(View targetView, ArrayList<View> parents) {
        if (targetView != null) {
            Object parent = targetView.getParent();
            if (parent instanceof View) {
                // root view 는 기록 안함.
                parents.add(targetView);
                targetView = (View) parent;
            } else {
                targetView = null;
            }

            getParentViewHierarchy(targetView, parents);
        }
    }

    /**
     * Climbs from v toward the root and, at each level, adds the children of v's parent that come
     * after v in child order, which are drawn after it; the contains check keeps each view once.
     * Stops when the parent is not a ViewGroup.
     */
    public static void findView(View v, ArrayList<View> itemList) {
        if (v == null) {
            return;
        }

        // 자신뷰의 부모 컨테이너 찾아야 함.
        Object parent = v.getParent();
        if (parent instanceof ViewGroup) {
            boolean foundTargetView = false;
            int index = 0;
            ViewGroup parentViewGroup = (ViewGroup) v.getParent();

            for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
                if (v == parentViewGroup.getChildAt(i)) {
                    foundTargetView = true;
                    index = i;
                }

                // 타겟뷰 기준으로 아래 뷰 체크용도
                if (foundTargetView && index < i) {
                    View otherView = parentViewGroup.getChildAt(i);
                    if (otherView != null) {
                        if (!itemList.contains(otherView)) {
                            // 동일 부모뷰 하위에서 타겟뷰 이후의 child view 기록
                            itemList.add(otherView);
                        }
                    }
                }
            }

            findView((View) v.getParent(), itemList);
        }
    }

    private static int calculateOverlapPixel(View targetView, View otherView) {
        if (!otherView.isShown()) {
            return 0;
        }

        Rect targetRect = new Rect();
        if (!targetView.getGlobalVisibleRect(targetRect)) {
            return 0;
        }

        Rect otherRect = new Rect();
        if (!otherView.getGlobalVisibleRect(otherRect)) {
            return 0;
        }

        // Intersects a copy, so targetRect stays intact; the result is the overlap area in pixels,
        // or 0 if the views do not meet.
        Rect intersectionRect = new Rect(targetRect);
        if (!intersectionRect.intersect(otherRect)) {
            return 0;
        }

        return intersectionRect.width() * intersectionRect.height();
    }

    private static float calculateOverlapPercentage(View targetView, View otherView) {
        if (!otherView.isShown()) {
            return 0.0f;
        }

        Rect targetRect = new Rect();
        if (!targetView.getGlobalVisibleRect(targetRect)) {
            return 0.0f;
        }

        Rect otherRect = new Rect();
        if (!otherView.getGlobalVisibleRect(otherRect)) {
            return 0.0f;
        }

        // intersect replaces targetRect with the overlap, so the width and height below measure
        // the intersection.
        if (!targetRect.intersect(otherRect)) {
            return 0.0f;
        }

        int intersectedArea = targetRect.width() * targetRect.height();
        int totalArea = targetView.getWidth() * targetView.getHeight();

        // Overlap as a share of the target's full size: a 200x20 overlap on a 200x100 target gives
        // 20.0.
        return ((float) intersectedArea / totalArea) * 100;
    }
}
