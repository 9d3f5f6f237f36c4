// Stand-in for React Native's JavaScriptModule: React Native's host can't run here.
package com.facebook.react.bridge

interface JavaScriptModule
