/*
 * Names the bitmap kinds as plain enum constants with no extra data.
 */
package kd.bos.olapServer.storages.selectors

enum class BitmapTypes {
    ZIP, ROARING, MIN, MINV2, BASIC
}
