package com.obvoza.pospay.client.dialog.generic.impl;

import org.springframework.stereotype.Component;

/**
 * The states that may open ECR dialogs are given this bean, but none of them runs a dialog
 * through it: the dialogs are run by VerificationFactory and the voice authorisation handler. So
 * it carries no behaviour.
 */
@Component
public class GenericInputRequestExecutor {
}
