package com.selrivik.bae;

import android.content.Context;
import android.content.Intent;

import com.parse.ui.ParseLoginBuilder;
import com.parse.ui.ParseLoginConfig;

/**
 * Builds a login intent for the given activity class, carrying the extras of this builder's own
 * ParseLoginConfig.
 */
public class BaeLoginBuilder extends ParseLoginBuilder {
    private ParseLoginConfig config;
    private Context context;
    
    /**
     * Create a new UI builder.
     * 
     * @param context context used to build the login intent
     */
    public BaeLoginBuilder(Context context) {
        super(context);
        // build() reads only this field, so the extras come from a freshly created
        // ParseLoginConfig.
        config = new ParseLoginConfig();
        this.context = context;
    }
    
    /**
     * Build the login UI intent that is ready to fire.
     */
    @Override
    public Intent build(Class className) {
        
        Intent intent = new Intent(context, className);
        intent.putExtras(config.toBundle());
        
        return intent;
    }
}
