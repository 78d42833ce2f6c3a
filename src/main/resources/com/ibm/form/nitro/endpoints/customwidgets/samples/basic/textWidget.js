// A custom widget: a text box whose value is the field's value.
({
  id: "sampleText",
  name: "Sample text box",
  properties: [{ propName: "placeholder", propType: "string", label: "Placeholder" }],
  instantiate: function (context, domNode, initialProps, eventManager) {
    var input = document.createElement("input");
    input.placeholder = initialProps.placeholder || "";
    input.onchange = function () { eventManager.sendEvent("onChange"); };
    domNode.appendChild(input);
    return {
      getValue: function () { return input.value; },
      setValue: function (value) { input.value = value == null ? "" : value; }
    };
  }
})
