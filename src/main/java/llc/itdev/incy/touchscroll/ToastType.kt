/*
 * Three kinds of toast message: success, error and info.
 */
package llc.itdev.incy.touchscroll

enum class ToastType { SUCCESS, ERROR, INFO }
