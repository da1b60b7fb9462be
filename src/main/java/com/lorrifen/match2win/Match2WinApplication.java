/*
 * Application class for this build; it adds nothing to CommonApplication.
 */
package com.lorrifen.match2win;

import com.lorrifen.wordarena.CommonApplication;

public class Match2WinApplication extends CommonApplication {

}
