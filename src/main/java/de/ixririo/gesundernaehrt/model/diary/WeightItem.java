/*
 * Diary entry for body weight and belly size, limited to one per day for equality. encrypt moves
 * weight and belly into strings produced by CryptoHelper and clears both fields. decrypt parses
 * them back from those strings.
 */
package de.ixririo.gesundernaehrt.model.diary;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.CryptoHelper;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;

public class WeightItem extends DiaryItem {
    public BigDecimal weight;
    public int bodyheight;
    /**
     * bmi starts at -99 and belly at 0; toString shows belly only when it is above 0.
     */
    public float bmi = -99;
    public int belly = 0;
    public String weightStr, bellyStr;

    public WeightItem() {
        this.multipleItemsPerDay = false;
    }

    public static Type getListTypeToken() {
        Type type = new TypeToken<List<WeightItem>>() {
        }.getType();
        return type;
    }

    public String toString() {
        String str = "Gewicht am " + CommonHelper.getDateFormatter().format(date) + ": " + CommonHelper.getDefaultNumberFormatter().format(weight) + " kg";
        if (belly > 0) {
            str += ", Bauchumfang: " + belly + " cm";
        }
        return str;
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    /**
     * Replaces the base description handling. weight must be non-null, and afterwards only
     * weightStr and bellyStr carry the values.
     */
    public void encrypt() throws Exception {
        this.weightStr = CryptoHelper.encrypt(this.weight.toString());
        this.bellyStr = CryptoHelper.encrypt("" + belly);
        this.weight = null;
        this.belly = 0;
    }

    /**
     * Leaves weightStr and bellyStr set; a null string leaves its field as it is.
     */
    public void decrypt() throws Exception {
        if (this.weightStr != null) {
            this.weight = new BigDecimal(CryptoHelper.decrypt(this.weightStr));
        }
        if (this.bellyStr != null) {
            this.belly = Integer.parseInt(CryptoHelper.decrypt(this.bellyStr));
        }
    }

}
