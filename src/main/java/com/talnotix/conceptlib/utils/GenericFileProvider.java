/*
 * Empty FileProvider subclass; all behaviour comes from the androidx base class.
 */
package com.talnotix.conceptlib.utils;

import androidx.core.content.FileProvider;

public  class GenericFileProvider extends FileProvider {}
