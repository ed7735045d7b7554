/*
 * An empty package-private class with no members or behaviour.
 */
package com.zentalia.alexa.alexainapp.presenter;

class PresenterPlaceholder {
}
