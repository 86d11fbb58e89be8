package com.bumptech.glide;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor writes beside an
 * AppGlideModule. Glide looks it up by this name and builds its request managers with the factory.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
