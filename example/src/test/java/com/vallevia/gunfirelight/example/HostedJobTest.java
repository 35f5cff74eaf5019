package com.vallevia.gunfirelight.example;

import org.junit.jupiter.api.AfterAll;

/** A job test class: one host, built by its @BeforeAll, closed after its tests (each class has its own JVM). */
abstract class HostedJobTest {
    static ExampleHost host;

    @AfterAll
    static void closeHost() {
        host.close();
    }
}
