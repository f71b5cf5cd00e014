// Stand-in for the Velocity proxy.
package com.velocitypowered.api.plugin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {
    String id();
}
