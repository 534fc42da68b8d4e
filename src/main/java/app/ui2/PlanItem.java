/*
 * Holds the data of one plan cell; it has only getters, and PlanAdapter reads the title, image,
 * week fields and hidden flag from it.
 */
package app.ui2;

import android.graphics.Bitmap;

public class PlanItem {

    private Bitmap image;
    private String title;
    private int count;
    private String weekDay;
    private String weekNumber;
    private boolean imageHidden;

    /**
     * Note the argument order: weekNumber precedes weekDay, while the fields list weekDay first;
     * count is exposed through getCount.
     */
    public PlanItem(Bitmap image, String title, String weekNumber, String weekDay, int count, int size, boolean imageHidden, String rpe) {
        this.image = image;
        this.title = title;
        this.weekDay = weekDay;
        this.weekNumber = weekNumber;
        this.imageHidden = imageHidden;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public boolean isImageHidden() {
        return imageHidden;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getCount() {
        return count;
    }

    public String getWeekDay() {
        return weekDay;
    }

    public String getWeekNumber() {
        return weekNumber;
    }

}
