package se.bratato.api.models.response;

public class LeadGenerationForm {
}
