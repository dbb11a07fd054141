package com.adobe.target.mobile.example;

/**
 * The example app's second screen, with the same views as the first.
 */
public class ExampleDetailActivity extends ExampleActivity {
}
