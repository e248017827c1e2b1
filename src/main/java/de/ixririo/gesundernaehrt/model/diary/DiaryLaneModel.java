/*
 * Pairs one of the seven DiaryItemType kinds with a bitmap icon.
 */
package de.ixririo.gesundernaehrt.model.diary;

import android.graphics.Bitmap;

public class DiaryLaneModel {
    public enum DiaryItemType {
        Weight, Photo, Activity, Comment, Voice, Appointment, Food
    }

    public Bitmap icon;
    public DiaryItemType type;

    public DiaryLaneModel(DiaryItemType type, Bitmap icon) {
        this.type = type;
        this.icon = icon;
    }
}
