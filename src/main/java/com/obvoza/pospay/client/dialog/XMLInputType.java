package com.obvoza.pospay.client.dialog;

/**
 * The ECR input dialogs. Each one's question is the message-bundle entry
 * {@code pospay.client.generics.input.<name>}.
 */
public enum XMLInputType {

    /**
     * The constant names form the bundle keys, so renaming one needs its bundle entry renamed too.
     */
    REQUEST_EXPIRE_DATE,
    CUSTOMER_ID,
    VOICE_AUTHORIZATION,
    VOICE_AUTHORIZATION_RETRY,
    MOBILEPAY,
    CONTINUE_TRANSACTION,
    DUPLICATE_TRANSACTION,
    SIGNATURE_VERIFICATION,
    FORCE_SIGNATURE
}
