// Stand-in for React Native's ReactApplicationContext: React Native's host can't run here.
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context)
