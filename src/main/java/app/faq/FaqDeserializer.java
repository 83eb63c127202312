package app.faq;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Reads the FAQ list from its JSON text ([{question, steps: [{text, imageName}]}]) and finds the
 * drawables the steps name.
 */
public class FaqDeserializer {

    public static ArrayList<FaqItem> deserialize(Context context, String json) {
        ArrayList<FaqItem> items = null;
        try {
            items = new Gson().fromJson(json, new TypeToken<ArrayList<FaqItem>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (items == null) items = new ArrayList<>();
        for (FaqItem item : items) {
            if (item.steps == null) item.steps = new ArrayList<>();
        }
        return items;
    }

    /**
     * The drawable resource of that name, or null when there is none.
     */
    public static Drawable getDrawable(Context context, String imageName) {
        int resId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
    }
}
