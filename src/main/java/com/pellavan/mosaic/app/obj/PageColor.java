/*
 * Lists the two page colors a project can use, each with its packed ARGB value.
 */
package com.pellavan.mosaic.app.obj;

public enum PageColor {
  BLACK(0xFF000000),
  WHITE(0xFFFFFFFF);

  final int color;

  private PageColor(int color) {
    this.color = color;
  }
}
