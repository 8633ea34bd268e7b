package com.pelritec.app

import android.app.Activity

/** The app's start activity; the widget's tap opens it at the nutrition deep link. */
class MainActivity : Activity()
