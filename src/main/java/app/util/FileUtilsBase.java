package app.util;

abstract class FileUtilsBase {
}
