// Stands in for the exception of the Windows registry access (com.elviro.common.nativetool.windows.RegistryException).
package com.elviro.common.nativetool.windows;

public class RegistryException extends Exception {
}
