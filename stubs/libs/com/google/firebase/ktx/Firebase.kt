// Stand-in for the Firebase KTX entry point that the per-product extension properties hang on.
package com.google.firebase.ktx

object Firebase
