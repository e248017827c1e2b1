/*
 * Serializable content for one food manager page, holding text, images, a portion count and step
 * number, plus result rules that arrive as an encoded string and are decoded on demand.
 */
package de.ixririo.gesundernaehrt.model;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class FoodManagerPage implements Serializable {

	public String id;
	public String pyramidestructure;
    public String text;
    public String title;
	public List<String> portionImages;
	public List<String> foodIcons;
	public int portions;
	public String resultLists;
	public int stepNr;


	public List<Rule> resultListsDecoded;

	/**
	 * Decodes on the first call and caches the result: resultLists is Base64 of UTF-8 JSON for a
	 * list of Rule. If the charset is rejected, the exception is swallowed, null is returned, and
	 * the next call tries again.
	 */
	public List<Rule> getResultLists() {
		if (resultListsDecoded == null) {
			try {
				byte[] bytes = Base64.decode(resultLists, Base64.DEFAULT);
				String decoded = new String(bytes, "utf-8");
				Type collectionType = new TypeToken<List<Rule>>(){}.getType();
				resultListsDecoded = new Gson().fromJson(decoded , collectionType);

			} catch (UnsupportedEncodingException e) {

			}

		}

		return resultListsDecoded;
	}
}
